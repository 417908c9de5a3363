package com.milerel.kclientlibv40;

/**
 * Work that CUtil.RunOnUiThread runs on the UI thread.
 */
public abstract class UiTask {
    /**
     * Runs on the UI thread, so it may touch views.
     */
    public abstract void run();
}
