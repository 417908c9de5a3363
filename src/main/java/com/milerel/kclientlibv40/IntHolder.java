package com.milerel.kclientlibv40;

/**
 * An int passed by reference: a method fills value for its caller.
 */
public class IntHolder {
    /**
     * Starts as the value given; the called method may overwrite it.
     */
    public int value;

    public IntHolder(int value) {
        this.value = value;
    }
}
