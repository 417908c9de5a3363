/*
 * Adapts the owner's loaded rows to a ListView. getCount reads the owner's row counter, getItem
 * and getItemId return the position, and getView builds a new row of TextViews on each call.
 * Column order, widths, alignment, font and colours all come from the owner.
 */
package com.milerel.kclientlibv40;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Draws the loaded rows of a list table: one cell a visible column, in display order, with the
 * column's width, alignment and formatting, and the row's colours.
 */
public class TableListAdapter extends BaseAdapter {
    final ListTableControl owner;

    public TableListAdapter(ListTableControl owner) {
        this.owner = owner;
    }

    @Override
    public int getCount() {
        return owner.uiRowCounter.get();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setLayoutParams(new AbsListView.LayoutParams(owner.totalWidth, owner.pendingWidth > 0 ? owner.pendingWidth : AbsListView.LayoutParams.WRAP_CONTENT));
        // Both holders live for the whole row, so a colour getCellColors sets carries into the
        // following cells until changed; back starts at 0, a transparent colour.
        IntHolder back = new IntHolder(0);
        IntHolder text = new IntHolder(CUtil.StringToColor(owner.textColor));
        // Horizontal padding is 60% of the row height, split across the sides: 25 pixels gives 15,
        // so 7 on the left and 8 on the right.
        int padding = (int) (owner.rowPixelHeight * 0.6);
        for (int i = 0; i < owner.columnCount; i++) {
            int column = owner.columnOrder[i];
            if (owner.hasAggregates) {
                // The selected row passes null for the background, so the aggregate colouring
                // leaves its cell backgrounds unchanged.
                owner.getCellColors(position, column, position == owner.getSelectedRow() ? null : back, text);
            }
            String value = owner.cellData[column][position];
            TextView cell = new TextView(parent.getContext());
            cell.setText(owner.formatCell(position, column, value == null ? "" : value));
            cell.setSingleLine(true);
            cell.setEllipsize(TextUtils.TruncateAt.END);
            cell.setPadding(padding / 2, 0, padding - padding / 2, 0);
            cell.setTypeface(owner.typeface, owner.typefaceFlags);
            cell.setTextSize(CDadosCarregados.textSizeUnit, owner.app.scaleFontSize(owner.fontSizes[owner.app.orientation]));
            int align = owner.columnAlign[column];
            // Alignment 2 centres, 3 right-aligns and any other value aligns left.
            cell.setGravity(Gravity.CENTER_VERTICAL | (align == 2 ? Gravity.CENTER_HORIZONTAL : align == 3 ? Gravity.RIGHT : Gravity.LEFT));
            cell.setTextColor(text.value);
            cell.setBackgroundColor(back.value);
            // columnVisible multiplies the width, so a value of 0 gives the cell no width: 80 x 0
            // = 0.
            row.addView(cell, new LinearLayout.LayoutParams(owner.columnWidths[column] * owner.columnVisible[column], ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // When the selected row is also highlightedRow, the selection colour wins over the light
        // grey.
        if (position == owner.getSelectedRow()) {
            row.setBackgroundColor(owner.highlightColor);
        } else if (position == owner.highlightedRow) {
            row.setBackgroundColor(Color.LTGRAY);
        }
        return row;
    }
}
