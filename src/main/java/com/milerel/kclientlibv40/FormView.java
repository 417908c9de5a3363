package com.milerel.kclientlibv40;

import android.widget.AbsoluteLayout;

import java.util.List;

/**
 * The page a form shows: the layout its controls are placed on, the layouts of the pages open
 * beneath it (the last is the page it was opened from), and an optional hook that a control calls
 * on a long press before it runs its X18 event.
 */
public class FormView {
    public interface LongPressListener {
        void onLongPress(FormView page, boolean flag);
    }

    public final AbsoluteLayout layout;
    public LongPressListener longPressListener = null;
    /**
     * Ordered oldest first; the last entry is the page this one was opened from.
     */
    public List<FormLayout> pages;

    public FormView(AbsoluteLayout layout) {
        this.layout = layout;
    }

    /**
     * Lays the page out and draws it again, after a control was shown or hidden.
     */
    public void redraw() {
        // Posted so the layout runs on the UI thread, even when called from another thread.
        layout.post(() -> {
            layout.requestLayout();
            layout.invalidate();
        });
    }
}
