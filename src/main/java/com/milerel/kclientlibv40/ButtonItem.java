package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import cds.CDS.ePickingLite.R;

/**
 * A form button whose position, size and font size are kept per host mode. host.mode must be 0 or
 * 1 to index the per-mode arrays.
 */
public class ButtonItem extends BaseControl {
    //
    //ButtonItem                                                                                ButtonItem
    //
    public ButtonItem() {
        super();
        this.kind = 5;
        this.order = 0;

        // One entry per host mode, and every getter and setter indexes this array with host.mode.
        this.layoutBounds = new LayoutBounds[2];
        this.layoutBounds[0] = new LayoutBounds();
        this.layoutBounds[1] = new LayoutBounds();

        this.flags = "";
    }

    //
    //getType                                                                                   ButtonItem
    //
    @Override
    public int getType() {
        return 0;
    }

    //
    //attachView                                                                                ButtonItem
    //
    //Creates the button if no view is given, otherwise reuses the given view
    @Override
    public boolean attachView(final AbsoluteLayout nsLayout, final int childIndex, Context context, View view) {
        // With no view a new Button is created. A given view must be a Button whose layout params
        // are AbsoluteLayout.LayoutParams, or the casts below throw.
        if (view == null) {
            this.button = new Button(this.host);
        } else {
            this.button = (Button)view;
        }

        this.button.setBackgroundDrawable(this.button.getResources().getDrawable(R.drawable.my_btn_default_small));
        this.button.setIncludeFontPadding(false);
        // Keeps the side padding but caps top and bottom padding at 2.
        this.button.setPadding(this.button.getPaddingLeft(),Math.min(this.button.getPaddingTop(),2),this.button.getPaddingRight(),Math.min(this.button.getPaddingBottom(),2));

        this.button.setFocusable(true);

        // The setters run after the button exists because each applies its value to the view only
        // when button is not null. Before attach they just store it.
        this.setBackgroundValue(this.initialBackgroundValue);
        this.setAlignment(this.alignment);
        this.setTextColor(this.textColor);
        this.setBackgroundValue(this.backgroundValue);
        this.setEnabled(this.enabled);
        this.applyStyle();

        this.setListener(this.listener);
        this.setText(this.text);

        if (view == null) {
            this.setViewId(childIndex);
            // Widths and X positions pass 1 to scale, while heights and Y positions pass 2. The
            // same pairing holds in every method here.
            nsLayout.addView(this.getView(), childIndex, new AbsoluteLayout.LayoutParams(this.host.scale(this.layoutBounds[this.host.mode].getWidth(), 1), this.host.scale(this.layoutBounds[this.host.mode].getHeight(), 2), this.host.scale(this.layoutBounds[this.host.mode].getLeft(), 1), this.host.scale(this.layoutBounds[this.host.mode].getTop(), 2)));
        } else {
            // A reused view keeps its place in the parent, and only its position and size are
            // recomputed for the current mode.
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) (this.button.getLayoutParams());
            layoutParams.x = this.host.scale(this.layoutBounds[this.host.mode].getLeft(), 1);
            layoutParams.y = this.host.scale(this.layoutBounds[this.host.mode].getTop(), 2);
            layoutParams.width = this.host.scale(this.layoutBounds[this.host.mode].getWidth(), 1);
            layoutParams.height = this.host.scale(this.layoutBounds[this.host.mode].getHeight(), 2);

            this.button.setLayoutParams(layoutParams);
        }

        // Listeners are installed only for flags that parseFlags found, so parseFlags has to run
        // before attachView.
        if (this.hasClickAction) {
            this.button.setOnClickListener(new View.OnClickListener() {
                @Override
                // BUTTON OnClick
                public void onClick(View view) {
                    // Clicks are ignored while host.busy is set.
                    if (ButtonItem.this.host.busy)
                        return;

                    //Execute click action
                    (new ActionRunner(new Handler(), ButtonItem.this.host)).execute(ButtonItem.this.host.session, ButtonItem.this.itemName, "X1");
                }
            });
        }

        if (this.hasLongClickAction) {
            this.button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                // BUTTON OnLongClick - must return true else will get short click too!
                public boolean onLongClick(View view) {
                    if (ButtonItem.this.host.busy)
                        return true; //Must return true else will get short click too!

                    // Unlike the short click, the long click saves the current document's changes
                    // before running the X18 action.
                    if (ButtonItem.this.form.currentDocument != null)
                        ButtonItem.this.form.currentDocument.saveChanges(ButtonItem.this.form, false);

                    //Execute LongClick action
                    (new ActionRunner(new Handler(), ButtonItem.this.host)).execute(ButtonItem.this.host.session, ButtonItem.this.itemName, "X18");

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
        // Only the listeners attachView could have set are cleared. The button reference is then
        // dropped, so later setters no longer touch the old view.
        if (this.button != null) {
            this.button.setOnTouchListener(null);

            if (this.hasClickAction) {
                this.button.setOnClickListener(null);
            }

            if (this.hasLongClickAction) {
                this.button.setOnLongClickListener(null);
            }
        }

        this.button = null;

        return true;
    }

    //
    //getText                                                                                   ButtonItem
    //
    @Override
    public String getText() {
        if (this.button == null) {
            // Without a view the last stored text is returned, including after reset.
            return this.text;
        } else {
            final StringResult result = new StringResult("");

            // result.value is read right after this call, so the value depends on the task having
            // finished by then when the first argument is true.
            CUtil.runOnUiThread(true, this.host.libraryHandles, new UiTask() {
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
        // The text is stored even without a view so that attachView can apply it later.
        this.text = value;

        if (this.button != null) {
            CUtil.runOnUiThread(true, this.host.libraryHandles, new UiTask() {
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
    public void setTitle(String value) {
        // title is stored separately, but getTitle returns the button's current text, not this
        // field.
        this.title = value;

        this.setText(value);
    }

    //
    //getTitle                                                                                  ButtonItem
    //
    @Override
    public String getTitle() {
        return this.getText();
    }

    //
    //setVisible                                                                                ButtonItem
    //
    @Override
    public void setVisible(boolean value) {
        if (this.button != null) {
            // The value isn't stored, so a call before attachView has no lasting effect. INVISIBLE
            // keeps the button's space in the layout.
            this.button.setVisibility(value ? View.VISIBLE : View.INVISIBLE); // GONE, INVISIBLE and VISIBLE
        }
    }

    //
    //setAlignment                                                                              ButtonItem
    //
    @Override
    public void setAlignment(int value) {
        this.alignment = value;

        if (this.button != null) {
            // Values other than 1, 2 and 3 leave the gravity unchanged. 19 is CENTER_VERTICAL|LEFT
            // (16+3), 17 is CENTER, and 21 is CENTER_VERTICAL|RIGHT (16+5).
            if (value == 1) { // Left
                this.button.setGravity(19); // are Gravity constants
            } else if (value == 2) { // Center
                this.button.setGravity(17);
            } else if (value == 3) { // Right
                this.button.setGravity(21);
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
            this.button.setTextColor(CUtil.parseColor(this.textColor));
        }
    }

    //
    //setBackgroundValue                                                                        ButtonItem
    //
    @Override
    public void setBackgroundValue(String value) {
        this.backgroundValue = value;

        if (this.button != null) {
            // -1 gives a transparent background and -2 the default drawable without tint. Any
            // other value is parsed as a color and multiplied over the default drawable.
            if (CUtil.StringToInt(this.backgroundValue) == -1) {
                this.button.setBackgroundColor(0);
            } else if (CUtil.StringToInt(this.backgroundValue) == -2) {
                this.button.setBackgroundDrawable(this.button.getResources().getDrawable(R.drawable.my_btn_default_small));
                this.button.getBackground().clearColorFilter();
            } else {
                this.button.setBackgroundDrawable(this.button.getResources().getDrawable(R.drawable.my_btn_default_small));
                this.button.getBackground().setColorFilter(CUtil.parseColor(this.backgroundValue), PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    //
    //setEnabled                                                                                ButtonItem
    //
    // non-UI thread ok
    @Override
    public void setEnabled(boolean value) {
        this.enabled = value;

        if (this.button != null) {
            this.button.setEnabled(this.enabled);
        }
    }

    //
    //setListener                                                                               ButtonItem
    //
    @Override
    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    //
    //parseFlags                                                                                ButtonItem
    //
    @Override
    public void parseFlags(String value) {
        // Both flags are reset first, so a new flag string replaces the old one rather than adding
        // to it. value must not be null.
        String flag;

        this.hasClickAction = false;
        this.hasLongClickAction = false;

        if (value.equals("")) {
            return;
        }

        // Tokens are split on CDadosCarregados.stxChar and compared ignoring case, and unknown
        // tokens are ignored.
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
        // Before attach or after reset there is no view to lay out.
        if (this.button == null) {
            return;
        }

        // Uses getX and getY of the current mode, which hold values already mirrored by the
        // setters.
        this.applyStyle();
        int mode = this.host.mode;

        this.button.setLayoutParams(new AbsoluteLayout.LayoutParams(
                this.host.scale(this.layoutBounds[mode].getWidth(), 1),
                this.host.scale(this.layoutBounds[mode].getHeight(), 2),
                this.host.scale(this.layoutBounds[mode].getX(), 1),
                this.host.scale(this.layoutBounds[mode].getY(), 2)
        ));
    }

    //
    //setX                                                                                      ButtonItem
    //
    // non-UI thread ok
    @Override
    public void setX(int value) {
        int x = value;

        // In mode 1 at zoom level 2 the value is mirrored before it is stored, so getX returns the
        // mirrored value, not the one passed in.
        if ((this.host.mode == 1) && (CDadosCarregados.zoomLevel == 2))
            x = this.host.mirrorX(x);

        this.layoutBounds[this.host.mode].setX(x);

        if (this.button != null) {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) (this.button.getLayoutParams());
            layoutParams.x = this.host.scale(x, 1);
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

        if ((this.host.mode == 1) && (CDadosCarregados.zoomLevel == 2))
            y = this.host.mirrorY(y);

        this.layoutBounds[this.host.mode].setY(y);

        if (this.button != null) {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) (this.button.getLayoutParams());
            layoutParams.y = this.host.scale(y, 2);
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

        // Width goes through mirrorX like X, and height goes through mirrorY like Y.
        if ((this.host.mode == 1) && (CDadosCarregados.zoomLevel == 2))
            w = this.host.mirrorX(w);

        this.layoutBounds[this.host.mode].setWidth(w);

        if (this.button != null) {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) (this.button.getLayoutParams());
            layoutParams.width = this.host.scale(w, 1);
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

        if ((this.host.mode == 1) && (CDadosCarregados.zoomLevel == 2))
            h = this.host.mirrorY(h);

        this.layoutBounds[this.host.mode].setHeight(h);

        if (this.button != null) {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) (this.button.getLayoutParams());
            layoutParams.height = this.host.scale(h, 2);
            this.button.setLayoutParams(layoutParams);
        }
    }

    //
    //getX                                                                                      ButtonItem
    //
    // note that current mode is used
    @Override
    public int getX() {
        // Reads the stored value for the current mode, so after a mode change the other entry is
        // returned.
        return this.layoutBounds[this.host.mode].getX();
    }

    //
    //getY                                                                                      ButtonItem
    //
    // note that current mode is used
    @Override
    public int getY() {
        return this.layoutBounds[this.host.mode].getY();
    }

    //
    //getWidth                                                                                  ButtonItem
    //
    // note that current mode is used
    @Override
    public int getWidth() {
        return this.layoutBounds[this.host.mode].getWidth();
    }

    //
    //getHeight                                                                                 ButtonItem
    //
    // note that current mode is used
    @Override
    public int getHeight() {
        return this.layoutBounds[this.host.mode].getHeight();
    }

    //
    //applyStyle()                                                                              ButtonItem
    //
    @Override
    public void applyStyle() {
        // Font size comes from the entry for the current mode.
        if (this.button != null)
            CUtil.applyFont(this.host, this.button, this.fontFace, this.fontSize[this.host.mode], this.fontStyle);
    }

    //
    //setViewId                                                                                 ButtonItem
    //
    public void setViewId(int viewId) {
        this.viewId = viewId;
        // Must be called after button is set. attachView uses the child index as the view id.
        this.button.setId(this.viewId);
    }

    public Button button = null;
    boolean hasClickAction;
    boolean hasLongClickAction;
}
