/*
 * Supplies spinner rows for a ComboBoxField, taking labels, count, colour, typeface and font size
 * from the owner rather than from the array given to the superclass. The closed header and the
 * dropdown rows both go through bindView, which strips vertical padding only for the header. When
 * owner.noSelection is set, getCount adds one position past the labels, and that row renders
 * blank.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cds.CDS.ePickingLite.R;

public class SpinnerTextAdapter extends ArrayAdapter<String> {
	ComboBoxField	owner;

	public SpinnerTextAdapter(ComboBoxField owner, Context context, int textViewResourceId, String[] objects) {
		super(context, textViewResourceId, objects);
		this.owner = owner;
	}


	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bindView(position, convertView, parent, false);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bindView(position, convertView, parent, true);
	}


	public View bindView(int position, View convertView, ViewGroup  parent, boolean forHeader) {
		if (convertView == null)
			convertView = owner.app.getLayoutInflater().inflate(R.layout.spinner_item, null);

		TextView tv = (TextView) convertView.findViewById(R.id.spinnerItem_Text);

		tv.setSingleLine(true);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		if (forHeader)
			tv.setPadding(tv.getPaddingLeft(), 0, tv.getPaddingRight(), 0);

		// Any exception while reading a label, such as labels being shorter than itemCount, leaves
		// the row blank.
		try {
			if (owner.noSelection) {
				// the extra last entry stands for "nothing selected" and shows blank
				if (position == owner.itemCount)
					tv.setText("");
				else
					tv.setText(owner.labels[position]);
			}
			else {
				tv.setText(owner.labels[position]);
			}
		}
		catch (Exception e) {
			tv.setText("");
		}

		tv.setTextColor(CUtil.StringToColor(owner.textColor));
		tv.setTypeface(owner.typeface, owner.styleFlags);
		// Uses the owner's font size for the app's current orientation, scaled by the app.
		tv.setTextSize(CDadosCarregados.textSizeUnit, owner.app.scaleFontSize(owner.fontSizes[owner.app.orientation]));

		return convertView;
	}


	@Override
	public int getCount() {
		if (owner.noSelection)
			return owner.itemCount + 1;
		else
			return owner.itemCount;
	}

}
