package com.milerel.kclientlibv40;

import android.app.Activity;

/**
 * The communications dialog of the activity that initDisplay was called from.
 */
public class CommDialog {
    /**
     * Fixed at construction; a dialog always belongs to the same activity.
     */
    public final Activity activity;

    public CommDialog(Activity activity) {
        this.activity = activity;
    }
}
