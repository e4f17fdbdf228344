/*
 * ArrayAdapter that shows favourite points of interest from four parallel arrays indexed by row:
 * name, description, icon resource id and checked state. getCount uses the length of Name, so the
 * other arrays must be at least as long. refresh swaps in new arrays, and getView reads them
 * directly, inflating a fresh row on every call.
 */
package com.priravio.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.priravio.R;

public class Favorite_POI_Adapter extends ArrayAdapter {

	  	private final Activity context;
	  	public String[] Name;
	  	public String[] Description;
	  	public Integer[] POIType;
	  	public Boolean[] Checked;
	  	static Integer static_position;

	  	public Favorite_POI_Adapter(Activity context, String[] Name, String[] Description, Integer[] POIType,Boolean[] Checked) {        
	  					// The superclass keeps the first Name array; after refresh, getCount and
	  					// getView read the new fields instead.
	  					super(context,R.layout.fav_poi_row, Name);
				  		this.context = context;
				  		this.Name = Name;
				  		this.Description=Description;
				  		this.POIType=POIType;
				  		this.Checked=Checked;
				  		
	  	}
	  
	  	/**
	  	 * Only replaces the arrays. The list shows them once the caller calls
	  	 * notifyDataSetChanged.
	  	 */
	  	public synchronized void refresh(String[] Name, String[] Description, Integer[] POIType,Boolean[] Checked) {        
			  this.Name = Name;
			  this.Description=Description;
			  this.POIType=POIType;
			  this.Checked=Checked;
			  
}
	  	@Override
	  		public int getCount() {
				  return this.Name.length;
	  		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
		    LayoutInflater inflater = context.getLayoutInflater();				// get a layout inflater to inflate our layout (instead of manually creating view hierarchy in java)
		    View rowView= inflater.inflate(R.layout.fav_poi_row, null, true);
			TextView tv_name= (TextView) rowView.findViewById(R.id.poi_browse_name);
			TextView tv_description= (TextView) rowView.findViewById(R.id.poi_browse_desc);
			ImageView iv= (ImageView) rowView.findViewById(R.id.poi_browse_type);
			CheckBox ch= (CheckBox) rowView.findViewById(R.id.poi_browse_checkbox_single);

			tv_name.setText(this.Name[position]);
			tv_description.setText(this.Description[position]);
			// POIType holds drawable resource ids, not type codes.
			iv.setImageResource(this.POIType[position]);
			// Unboxing means a null element in Checked throws NullPointerException.
			ch.setChecked(this.Checked[position]);
		    return rowView;
		}
	  
}
