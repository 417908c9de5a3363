package com.milerel.kclientlibv40;

/**
 * One action to run: its action id (ACTIDA), its parameters (ACTPAR) and the arguments it was
 * called with.
 */
public class CommandContext {
    /**
     * parameters starts empty and arguments starts null until the caller fills them.
     */
    public int actionId;
    public String parameters = "";
    public String arguments;
}
