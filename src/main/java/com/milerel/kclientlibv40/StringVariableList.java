package com.milerel.kclientlibv40;

/**
 * The string-flag array that goes with a VariableList, passed by reference.
 */
public class StringVariableList {
    /**
     * Whoever holds this object sees an array put in its place.
     */
    public boolean[] values;

    public StringVariableList(boolean[] values) {
        this.values = values;
    }
}
