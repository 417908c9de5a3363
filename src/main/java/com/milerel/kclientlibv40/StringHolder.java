package com.milerel.kclientlibv40;

/**
 * A String passed by reference: a method fills value for its caller.
 */
public class StringHolder {
    public String value;

    public StringHolder(String value) {
        this.value = value;
    }

    /**
     * Gives value itself, so null when value is null.
     */
    @Override
    public String toString() {
        return value;
    }
}
