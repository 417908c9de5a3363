package com.milerel.kclientlibv40;

import android.content.Context;
import android.view.View;
import android.widget.AbsoluteLayout;

/**
 * A control of a form page. CMyFormDlg sets the fields from the page's control table, then calls
 * parseFlags and createView, which applies them to the view it builds. Positions and font sizes
 * are kept per orientation (app.orientation indexes them).
 */
public abstract class BaseControl {
    /**
     * How a control draws its frame: NONE is the flat look, STANDARD the framed one.
     */
    public enum DisplayMode {
        NONE,
        STANDARD
    }

    public CMyFormDlg app;
    public FormView form;
    int controlType;
    int controlStatus;
    /**
     * One entry per orientation (0 and 1). loadPage writes both, so a subclass must create two.
     */
    LayoutBounds[] layoutBounds;
    String extraText = "";
    /**
     * Both colours start from the row's CTLBCR; initialBackground keeps the row's value.
     */
    String initialBackground = "-2";
    String backgroundColor = "-2";
    String textColor = "0";
    boolean enabled = true;
    String fontName = "";
    int fontStyle = 0;
    int fontSize = 0;
    /**
     * One size per orientation; loadPage sets both from the same CTLFSZ.
     */
    int[] fontSizes = new int[2];
    DisplayMode displayMode = DisplayMode.STANDARD;
    int controlId;
    /**
     * createView receives the control's index in the form's control list.
     */
    int viewId;
    String text = "";
    String selectedValue = "";
    int alignment = 0;
    int dataType = 0;
    /**
     * -1 when the row's column is empty; a stored "0" stays 0.
     */
    int primaryEventCode = -1;
    int secondaryEventCode = -1;
    boolean useCache = false;

    public abstract boolean createView(AbsoluteLayout parent, int viewId, Context context, View view);

    public abstract boolean reset();

    public abstract View getView();

    public abstract void setVisible(boolean visible);

    public abstract void parseFlags(String flags);

    public abstract void setEnabledState(boolean enabled);

    public abstract void setDisplayMode(DisplayMode mode);

    public abstract void setTextColor(String color);

    public abstract void setBackgroundColor(String color);

    public abstract void updateStyleFlags();

    public abstract void updateLayout();

    public abstract void setX(int value);

    public abstract void setY(int value);

    public abstract void setWidth(int value);

    public abstract void setHeight(int value);

    public abstract int getX();

    public abstract int getY();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract String getText();

    public abstract void setText(String text);

    public abstract void setSelectedValue(String value);

    public abstract String getSelectedKey();

    public void setFontSize(int size) {
        fontSize = size;
    }

    /**
     * A control without a list of items has none.
     */
    public int getItemCount() {
        return 0;
    }

    public int getType() {
        return controlType;
    }

    public void setAlignment(int value) {
        alignment = value;
    }
}
