package com.milerel.kclientlibv40;

/**
 * The last error of a script or print run: its level, message, details and code.
 */
public class ErrorState {
    /**
     * Level and code start at 0; message and details start empty.
     */
    public int level;
    public String message = "";
    public String details = "";
    public int code;
}
