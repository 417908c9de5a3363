package com.milerel.kclientlibv40;

/**
 * The combo boxes of an open page, which a combo box of a page opened from it may copy its
 * options from.
 */
public class FormLayout {
    /**
     * Set from controls.length when built; replacing controls later does not update it.
     */
    public int count;
    public ComboBoxField[] controls;

    public FormLayout(ComboBoxField[] controls) {
        this.controls = controls;
        this.count = controls.length;
    }
}
