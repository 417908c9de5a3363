package com.milerel.kclientlibv40;

import android.content.Context;
import android.widget.Spinner;

/**
 * The drop-down list a ComboBoxField shows on its form.
 */
public class SpinnerView extends Spinner {
    final CMyFormDlg form;

    public SpinnerView(CMyFormDlg form, Context context) {
        // MODE_DROPDOWN makes the choices open as a list under the control, not as a dialog.
        super(context, Spinner.MODE_DROPDOWN);
        this.form = form;
    }
}
