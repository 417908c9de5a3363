/*
 * Wraps an Android Button as a form control. Property setters store each value in a field and push
 * it to the view only when a button exists, so they can run before createView. createView builds
 * or adopts the button, replays the stored properties onto it, places it in the AbsoluteLayout
 * using the bounds for the current orientation, and attaches click and long-click listeners only
 * where parseFlags found the matching action codes. reset removes the listeners and drops the
 * button, after which setters again only update fields.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import cds.CDS.ePickingLite.R;

public class ButtonItem extends BaseControl {
    //
    //ButtonItem                                                                                ButtonItem
    //
    public ButtonItem() {
        super();
        this.controlType = 5;
        this.controlStatus = 0;

        // One bounds slot per orientation; every layout getter and setter indexes this array with
        // app.orientation, so that value must be 0 or 1.
        this.layoutBounds = new LayoutBounds[2];
        this.layoutBounds[0] = new LayoutBounds();
        this.layoutBounds[1] = new LayoutBounds();

        this.extraText = "";
    }

    //
    //getType                                                                                   ButtonItem
    //
    @Override
    public int getType() {
        // Returns 0 whatever controlType holds, although the constructor sets controlType to 5.
        return 0;
    }

    //
    //attachView                                                                                ButtonItem
    //
    //Creates the button if no view is given, otherwise reuses the given view
    @Override
    public boolean createView(final AbsoluteLayout nsLayout, final int childIndex, Context context, View view) {
        // Without a view a new Button is made with the app as its context; a given view is cast to
        // Button, so any other view type throws ClassCastException.
        if (view == null) {
            this.button = new Button(this.app);
        } else {
            this.button = (Button)view;
        }

        // The default drawable is installed before any color is applied, so the setBackgroundColor
        // calls below always have a background to tint or replace.
        this.button.setBackgroundDrawable(this.button.getResources().getDrawable(R.drawable.my_btn_default_small));
        this.button.setIncludeFontPadding(false);
        // Caps top and bottom padding at 2 and keeps the sides, e.g. a top padding of 12 becomes 2
        // while a top padding of 1 stays 1.
        this.button.setPadding(this.button.getPaddingLeft(),Math.min(this.button.getPaddingTop(),2),this.button.getPaddingRight(),Math.min(this.button.getPaddingBottom(),2));

        this.button.setFocusable(true);

        // setBackgroundColor overwrites the backgroundColor field, so the current value is saved
        // here and reapplied after initialBackground; without it the field would end up holding
        // initialBackground.
        String background = this.backgroundColor;
        this.setBackgroundColor(this.initialBackground);
        this.setAlignment(this.alignment);
        this.setTextColor(this.textColor);
        this.setBackgroundColor(background);
        this.setEnabledState(this.enabled);
        this.updateStyleFlags();

        // setDisplayMode only records the mode and does not touch the view.
        this.setDisplayMode(this.displayMode);
        this.setText(this.text);

        // A new button takes childIndex as its id and is inserted at that index. Width and left
        // are scaled with 1, height and top with 2, the same pairing every setter below uses.
        if (view == null) {
            this.setViewId(childIndex);
            nsLayout.addView(this.getView(), childIndex, new AbsoluteLayout.LayoutParams(this.app.scale(this.layoutBounds[this.app.orientation].getWidth(), 1), this.app.scale(this.layoutBounds[this.app.orientation].getHeight(), 2), this.app.scale(this.layoutBounds[this.app.orientation].getLeft(), 1), this.app.scale(this.layoutBounds[this.app.orientation].getTop(), 2)));
        } else {
            // A reused view must already carry AbsoluteLayout.LayoutParams; they are changed in
            // place and set again so the new geometry is applied.
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) (this.button.getLayoutParams());
            layoutParams.x = this.app.scale(this.layoutBounds[this.app.orientation].getLeft(), 1);
            layoutParams.y = this.app.scale(this.layoutBounds[this.app.orientation].getTop(), 2);
            layoutParams.width = this.app.scale(this.layoutBounds[this.app.orientation].getWidth(), 1);
            layoutParams.height = this.app.scale(this.layoutBounds[this.app.orientation].getHeight(), 2);

            this.button.setLayoutParams(layoutParams);
        }

        // Both flags come from parseFlags, so it must run before createView or no listener is
        // attached.
        if (this.hasClickAction) {
            this.button.setOnClickListener(new View.OnClickListener() {
                @Override
                // BUTTON OnClick
                public void onClick(View view) {
                    // Clicks are ignored while app.busy; otherwise event "X1" runs for the current
                    // page and this control on a new ActionRunner with a Handler made on the
                    // clicking thread.
                    if (ButtonItem.this.app.busy)
                        return;

                    //Execute click action
                    (new ActionRunner(new Handler(), ButtonItem.this.app)).runEvent(ButtonItem.this.app.pageId, ButtonItem.this.controlId, "X1");
                }
            });
        }

        if (this.hasLongClickAction) {
            this.button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                // BUTTON OnLongClick - must return true else will get short click too!
                public boolean onLongClick(View view) {
                    // Returning true while busy still consumes the press, so no short click
                    // follows.
                    if (ButtonItem.this.app.busy)
                        return true; //Must return true else will get short click too!

                    // The form's long-press listener, if set, is told about the press with false
                    // before event "X18" runs.
                    if (ButtonItem.this.form.longPressListener != null)
                        ButtonItem.this.form.longPressListener.onLongPress(ButtonItem.this.form, false);

                    //Execute LongClick action
                    (new ActionRunner(new Handler(), ButtonItem.this.app)).runEvent(ButtonItem.this.app.pageId, ButtonItem.this.controlId, "X18");

                    return true; //Must return true else will get short click too!
                }
            });
        }

        return true;
    }

    //
    //reset                                                                                     ButtonItem
    //
    @Override
    public boolean reset() {
        // Detaches the touch listener and whichever click listeners createView attached, so a
        // discarded button no longer reaches this control.
        if (this.button != null) {
            this.button.setOnTouchListener(null);

            if (this.hasClickAction) {
                this.button.setOnClickListener(null);
            }

            if (this.hasLongClickAction) {
                this.button.setOnLongClickListener(null);
            }
        }

        // Cleared even when it was already null; from here on getText returns the stored field and
        // the setters only record values.
        this.button = null;

        return true;
    }

    //
    //getText                                                                                   ButtonItem
    //
    @Override
    public String getText() {
        // Without a button the stored text is returned. With one, the text is read from the view
        // inside a UiTask and result.value is read right after RunOnUiThread returns, so the
        // answer is the view's text only if the task has run by then and "" otherwise.
        if (this.button == null) {
            return this.text;
        } else {
            final StringHolder result = new StringHolder("");

            CUtil.RunOnUiThread(true, this.app.uiHandler, new UiTask() {
                @Override
                public void run() {
                    result.value = ButtonItem.this.button.getText().toString();
                }
            });

            return result.value;
        }
    }

    //
    //setText                                                                                   ButtonItem
    //
    // non-UI thread ok
    @Override
    public void setText(final String value) {
        // The field is set first so a later createView can replay the text onto a new button.
        this.text = value;

        if (this.button != null) {
            CUtil.RunOnUiThread(true, this.app.uiHandler, new UiTask() {
                @Override
                public void run() {
                    ButtonItem.this.button.setText(value);
                }
            });
        }
    }

    //
    //setTitle                                                                                  ButtonItem
    //
    // non-UI thread ok
    @Override
    public void setSelectedValue(String value) {
        // Keeps the value in selectedValue and also shows it as the button text.
        this.selectedValue = value;

        this.setText(value);
    }

    //
    //getTitle                                                                                  ButtonItem
    //
    @Override
    public String getSelectedKey() {
        // Returns the displayed text through getText, not the selectedValue field.
        return this.getText();
    }

    //
    //setVisible                                                                                ButtonItem
    //
    @Override
    public void setVisible(boolean value) {
        // Visibility is not stored, so createView does not restore it; INVISIBLE hides the button
        // but keeps its space in the layout.
        if (this.button != null) {
            this.button.setVisibility(value ? View.VISIBLE : View.INVISIBLE); // GONE, INVISIBLE and VISIBLE
        }
    }

    //
    //setAlignment                                                                              ButtonItem
    //
    @Override
    public void setAlignment(int value) {
        // The value is stored even when it is not 1, 2 or 3, so createView replays it as is.
        this.alignment = value;

        if (this.button != null) {
            // Values other than 1, 2 and 3 leave the gravity unchanged.
            if (value == 1) { // Left
                this.button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            } else if (value == 2) { // Center
                this.button.setGravity(Gravity.CENTER);
            } else if (value == 3) { // Right
                this.button.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            }
        }
    }

    //
    //setTextColor                                                                              ButtonItem
    //
    @Override
    public void setTextColor(String value) {
        this.textColor = value;

        if (this.button != null) {
            // The stored string is turned into a color by CUtil.StringToColor each time.
            this.button.setTextColor(CUtil.StringToColor(this.textColor));
        }
    }

    //
    //setBackgroundValue                                                                        ButtonItem
    //
    @Override
    public void setBackgroundColor(String value) {
        this.backgroundColor = value;

        if (this.button != null) {
            // Three cases by the integer value of the string: -1 sets color 0 in place of the
            // drawable; -2 reloads the default drawable with no filter; any other value reloads it
            // and tints it with MULTIPLY using the parsed color.
            if (CUtil.StringToInt(this.backgroundColor) == -1) {
                this.button.setBackgroundColor(0);
            } else if (CUtil.StringToInt(this.backgroundColor) == -2) {
                this.button.setBackgroundDrawable(this.button.getResources().getDrawable(R.drawable.my_btn_default_small));
                this.button.getBackground().clearColorFilter();
            } else {
                this.button.setBackgroundDrawable(this.button.getResources().getDrawable(R.drawable.my_btn_default_small));
                this.button.getBackground().setColorFilter(CUtil.StringToColor(this.backgroundColor), PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    //
    //setEnabled                                                                                ButtonItem
    //
    // non-UI thread ok
    @Override
    public void setEnabledState(boolean value) {
        // The flag is stored so createView applies it to a new button.
        this.enabled = value;

        if (this.button != null) {
            this.button.setEnabled(this.enabled);
        }
    }

    //
    //setDisplayMode                                                                            ButtonItem
    //
    @Override
    public void setDisplayMode(DisplayMode mode) {
        this.displayMode = mode;
    }

    //
    //parseFlags                                                                                ButtonItem
    //
    @Override
    public void parseFlags(String value) {
        String flag;

        // Both flags are cleared before parsing, so an empty string leaves the button with no
        // actions. A null value throws NullPointerException at the equals call.
        this.hasClickAction = false;
        this.hasLongClickAction = false;

        if (value.equals("")) {
            return;
        }

        // Tokens are split on CDadosCarregados.stxChar and compared ignoring case; unknown tokens
        // are skipped and repeats only set the same flag again.
        CMyToken token = new CMyToken(value, CDadosCarregados.stxChar);

        while (token.HasTokens()) {
            flag = token.GetNextToken();

            if (flag.equalsIgnoreCase("X1")) {
                this.hasClickAction = true;
            } else if (flag.equalsIgnoreCase("X18")) {
                this.hasLongClickAction = true;
            }
        }
    }

    //
    //getView                                                                                   ButtonItem
    //
    @Override
    public View getView() {
        return this.button;
    }

    //
    //updateLayout                                                                              ButtonItem
    //
    // non-UI thread ok
    @Override
    public void updateLayout() {
        // Does nothing without a button; the stored bounds are applied at the next createView.
        if (this.button == null) {
            return;
        }

        this.updateStyleFlags();
        int mode = this.app.orientation;

        // Builds fresh layout params from the current orientation's bounds in place of the
        // button's old ones.
        this.button.setLayoutParams(new AbsoluteLayout.LayoutParams(
                this.app.scale(this.layoutBounds[mode].getWidth(), 1),
                this.app.scale(this.layoutBounds[mode].getHeight(), 2),
                this.app.scale(this.layoutBounds[mode].getX(), 1),
                this.app.scale(this.layoutBounds[mode].getY(), 2)
        ));
    }

    //
    //setX                                                                                      ButtonItem
    //
    // non-UI thread ok
    @Override
    public void setX(int value) {
        int x = value;

        // In orientation 1 with rotationMode 2 the value passes through app.convertHorizontal; the
        // converted value is both stored and scaled for the view.
        if ((this.app.orientation == 1) && (CDadosCarregados.rotationMode == 2))
            x = this.app.convertHorizontal(x);

        // Only the current orientation's slot changes; the other slot keeps its old x.
        this.layoutBounds[this.app.orientation].setX(x);

        if (this.button != null) {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) (this.button.getLayoutParams());
            layoutParams.x = this.app.scale(x, 1);
            this.button.setLayoutParams(layoutParams);
        }
    }

    //
    //setY                                                                                      ButtonItem
    //
    // non-UI thread ok
    @Override
    public void setY(int value) {
        int y = value;

        // Same rule as setX, but through app.convertVertical and scaled as a vertical value.
        if ((this.app.orientation == 1) && (CDadosCarregados.rotationMode == 2))
            y = this.app.convertVertical(y);

        this.layoutBounds[this.app.orientation].setY(y);

        if (this.button != null) {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) (this.button.getLayoutParams());
            layoutParams.y = this.app.scale(y, 2);
            this.button.setLayoutParams(layoutParams);
        }
    }

    //
    //setWidth                                                                                  ButtonItem
    //
    // non-UI thread ok
    @Override
    public void setWidth(int value) {
        int w = value;

        // Widths convert horizontally and are stored only for the current orientation.
        if ((this.app.orientation == 1) && (CDadosCarregados.rotationMode == 2))
            w = this.app.convertHorizontal(w);

        this.layoutBounds[this.app.orientation].setWidth(w);

        if (this.button != null) {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) (this.button.getLayoutParams());
            layoutParams.width = this.app.scale(w, 1);
            this.button.setLayoutParams(layoutParams);
        }
    }

    //
    //setHeight                                                                                 ButtonItem
    //
    // non-UI thread ok
    @Override
    public void setHeight(int value) {
        int h = value;

        // Heights convert vertically, like setY.
        if ((this.app.orientation == 1) && (CDadosCarregados.rotationMode == 2))
            h = this.app.convertVertical(h);

        this.layoutBounds[this.app.orientation].setHeight(h);

        if (this.button != null) {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) (this.button.getLayoutParams());
            layoutParams.height = this.app.scale(h, 2);
            this.button.setLayoutParams(layoutParams);
        }
    }

    //
    //getX                                                                                      ButtonItem
    //
    // note that current mode is used
    @Override
    public int getX() {
        // Returns the stored value for the current orientation, which is the converted value
        // whenever the setter converted it.
        return this.layoutBounds[this.app.orientation].getX();
    }

    //
    //getY                                                                                      ButtonItem
    //
    // note that current mode is used
    @Override
    public int getY() {
        return this.layoutBounds[this.app.orientation].getY();
    }

    //
    //getWidth                                                                                  ButtonItem
    //
    // note that current mode is used
    @Override
    public int getWidth() {
        return this.layoutBounds[this.app.orientation].getWidth();
    }

    //
    //getHeight                                                                                 ButtonItem
    //
    // note that current mode is used
    @Override
    public int getHeight() {
        return this.layoutBounds[this.app.orientation].getHeight();
    }

    //
    //updateStyleFlags()                                                                              ButtonItem
    //
    @Override
    public void updateStyleFlags() {
        // The font size is taken from fontSizes for the current orientation, so the text size can
        // differ between the two layouts.
        if (this.button != null)
            CUtil.applyFont(this.app, this.button, this.fontName, this.fontSizes[this.app.orientation], this.fontStyle);
    }

    //
    //setViewId                                                                                 ButtonItem
    //
    public void setViewId(int viewId) {
        // Needs a button; calling it before createView or after reset throws NullPointerException.
        this.viewId = viewId;
        this.button.setId(this.viewId);
    }

    /**
     * Null until createView runs and again after reset; every view update checks it first.
     */
    public Button button = null;
    /**
     * Set by parseFlags when the flags hold "X1"; createView attaches the click listener only when
     * it is true.
     */
    boolean hasClickAction;
    /**
     * Set by parseFlags when the flags hold "X18"; createView attaches the long-click listener
     * only when it is true.
     */
    boolean hasLongClickAction;
}
