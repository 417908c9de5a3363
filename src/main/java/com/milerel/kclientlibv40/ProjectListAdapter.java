/*
 * Turns two parallel arrays, project names and icon URI strings, into list rows, each showing the
 * name and icon at one position. The row count comes from the names array passed to the
 * superclass, so iconUris must be at least as long. getItem hands back the name through
 * getProjectName.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cds.CDS.ePickingLite.R;

public class ProjectListAdapter extends ArrayAdapter {
	private final Context context;
	/**
	 * Indexed like projectNames; an empty string selects the default icon, and a null entry would
	 * throw in equals.
	 */
	private final String iconUris[];
	private final String projectNames[];

    @Override
    public Object getItem (int position) {
    	return getProjectName(position);
    }

	public ProjectListAdapter(Context context, String[] iconPUris, String[] projectListNames) {
		super(context, R.layout.projectlistitem, projectListNames);
		this.context = context;
		iconUris = iconPUris;
		projectNames = projectListNames;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// convertView is never reused, so every call inflates a new row.
		View rowView = inflater.inflate(R.layout.projectlistitem, parent, false);
		TextView pTV = (TextView) rowView.findViewById(R.id.projectNameTextView);
		ImageView  pIV = (ImageView)  rowView.findViewById(R.id.projectIconImageView);

		pTV.setText(projectNames[position]);

		// no icon given: fall back to the default launcher icon
		if (iconUris[position].equals(""))
			pIV.setImageResource(R.drawable.ic_launcher_k);
		else
			pIV.setImageURI(Uri.parse(iconUris[position]));

		return rowView;
	}
	
	public String getProjectName(int location) {
		return projectNames[location];
	}

}
