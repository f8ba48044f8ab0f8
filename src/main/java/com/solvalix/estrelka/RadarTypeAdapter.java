/*
 * Shows an array of RadarInfo entries as list rows, each with the entry's icon and label. Rows are
 * inflated from one layout, and recycled rows are reused through a ViewHolder kept in the row's
 * tag.
 */
package com.solvalix.estrelka;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

class RadarTypeAdapter extends ArrayAdapter<RadarInfo> {
    private final Activity activity;
    private final RadarInfo[] types;
    
    static class ViewHolder{
        protected ImageView icon;
        protected TextView label;
    }

    public RadarTypeAdapter(Activity activity, RadarInfo[] types) {
		super(activity, R.layout.radartypedialogsitem, types);
		this.activity = activity;
		this.types = types;
	}
	
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// A row is inflated only when no recycled view is given. The holder stored in its tag
		// saves later findViewById lookups.
		if (view == null) {
			LayoutInflater inflator = activity.getLayoutInflater();
			view = inflator.inflate(R.layout.radartypedialogsitem, null);
			final ViewHolder lHolder = new ViewHolder();
			lHolder.icon = (ImageView) view.findViewById(R.id.icon);
			lHolder.label = (TextView) view.findViewById(R.id.label);
			// The label's tag holds the RadarInfo at this position, and the reuse branch below
			// resets it. Code reading the tag therefore gets the row's current entry, not the one
			// the row was first built for.
			lHolder.label.setTag(types[position]);
			view.setTag(lHolder);
		} else 
			((ViewHolder) view.getTag()).label.setTag(types[position]);
		
		ViewHolder lHolder = (ViewHolder) view.getTag();
        lHolder.icon.setImageResource(types[position].getIconRes());
        lHolder.label.setText(types[position].getLabel());
		return view;
	}
}
