package com.milerel.kclientlibv40;

/**
 * The variable array chosen by CDadosCarregados.resolveVariableArrays, passed by reference.
 */
public class VariableList {
    /**
     * Whoever holds this object sees an array put in its place.
     */
    public String[] values;

    public VariableList(String[] values) {
        this.values = values;
    }
}
