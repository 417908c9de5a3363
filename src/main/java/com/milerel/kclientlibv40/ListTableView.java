package com.milerel.kclientlibv40;

import android.content.Context;
import android.widget.ListView;

/**
 * The rows of a list table; the control installs its listeners on it.
 */
public class ListTableView extends ListView {
    /**
     * The control whose listeners run on these rows; fixed when the view is built.
     */
    final ListTableControl owner;

    public ListTableView(ListTableControl owner, Context context) {
        super(context);
        this.owner = owner;
    }
}
