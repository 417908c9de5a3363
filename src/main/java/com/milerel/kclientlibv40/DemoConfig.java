package com.milerel.kclientlibv40;

/**
 * Demo-mode state of the client. e holds the demo code that loadConfiguration sets when demo mode
 * is on; demo mode is decided once at start, so reset, called when a form session ends, keeps it.
 */
public class DemoConfig {
    /**
     * Starts empty; only loadConfiguration sets a demo code here.
     */
    public String e = "";

    /**
     * Left empty on purpose: demo mode must survive a form session's end.
     */
    public void reset() {
    }
}
