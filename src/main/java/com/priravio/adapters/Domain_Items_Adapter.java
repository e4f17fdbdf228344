/*
 * List adapter for an InApp_Items array that uses two row layouts. Single items get
 * inapp_items_row, with a price and a switch; bundles get domain_items_row, with only title,
 * description and icon. getItemViewType reports which layout each position uses, so a recycled
 * convertView always matches its position. getView then reuses the ViewHolder or ViewHolderMenu
 * stored as the view's tag. Single items are drawn in color or faded grayscale depending on
 * purchase, and their enabled state sets the switch, price visibility and text color.
 */
package com.priravio.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.priravio.R;
import com.priravio.classes.InApp_Items;
import com.priravio.classes.POI;

public class Domain_Items_Adapter extends BaseAdapter {
  
  	private Activity activity;  
  	public InApp_Items data[];  
  	POI tempValues=null;  
  	int i=0;  

  	/**
  	 * Static and replaced by each new adapter's constructor, so all instances share the inflater
  	 * of the latest Activity.
  	 */
  	private static LayoutInflater inflater=null;  

	public static class ViewHolder
	{
	    public TextView sub_title;
	    public TextView title;
	    public TextView price;
	    public Switch sw;
	    public ImageView icon;
		public CheckBox purchased;
		public boolean is_item;
	}

	public static class ViewHolderMenu
	{
		public TextView sub_title;
		public TextView title;
		public ImageView icon;
	}

	/**
	 * The caller's array is kept as is, so changes to it appear after notifyDataSetChanged. A null
	 * array makes getCount throw.
	 */
	public Domain_Items_Adapter (Activity a, InApp_Items d[]) {  
		activity = a;  
		data=d;  
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	}  

	public int getCount()
	{
		return data.length;
	}
	
	public Object getItem(int position)
	{
		return data[position];
	}
	
	public long getItemId(int position)
	{
		return position;
	}

	// bundles and single items use different row layouts
	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Must agree with the is_bundle tests in getView. It returns 0 or 1, inside the range 0 to
		// getViewTypeCount()-1 that ListView requires.
		return data[position].is_bundle ? 1 : 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{		
	    View vi = convertView;
        ViewHolder holder=null;
		ViewHolderMenu holderMenu=null;
	    if(convertView==null)
        {
	    	if(data[position].is_bundle==false)
				vi = inflater.inflate(R.layout.inapp_items_row, null);
			else
				vi = inflater.inflate(R.layout.domain_items_row, null);

	        // Both holders are created, but only the one for this row's type is filled and stored
	        // as the tag.
	        holder = new ViewHolder();
			holderMenu = new ViewHolderMenu();
	        if(data[position].is_bundle==false) {
				holder = new ViewHolder();
				holder.title = (TextView) vi.findViewById(R.id.inapp_title);
				holder.sub_title = (TextView) vi.findViewById(R.id.inapp_desc);
				holder.icon = (ImageView) vi.findViewById(R.id.inapp_icon);
				holder.price = (TextView) vi.findViewById(R.id.inapp_price);
				holder.sw = (Switch) vi.findViewById(R.id.inapp_switch);
				vi.setTag(holder);
			} else {
				holderMenu = new ViewHolderMenu();
				holderMenu.title = (TextView) vi.findViewById(R.id.inapp_title);
				holderMenu.sub_title = (TextView) vi.findViewById(R.id.inapp_desc);
				holderMenu.icon = (ImageView) vi.findViewById(R.id.inapp_icon);
				vi.setTag(holderMenu);
			}
        } else {
			// Because view types separate bundles from single items, a recycled view's tag has the
			// holder class this position needs, and the cast does not fail.
			if(data[position].is_bundle==false)
				holder=(ViewHolder)vi.getTag();
			else
				holderMenu=(ViewHolderMenu)vi.getTag();
		}

  
		if(data[position].is_bundle==false) {
			// The switch only shows state; making it unclickable lets taps reach the list row.
			holder.sw.setClickable(false);
			holder.title.setText(data[position].title);
			holder.sub_title.setText(data[position].description);
			holder.price.setText(data[position].price);
			if (data[position].icon_id != 0)
				holder.icon.setImageResource(data[position].icon_id);
			// Saturation 1 gives normal colors and alpha 255 is fully opaque. Each branch sets the
			// switch, the price visibility and both text colors, because a recycled row may still
			// carry another item's styling.
			if (data[position].purchased) {
				ColorMatrix matrix = new ColorMatrix();
				matrix.setSaturation(1);
				ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
				holder.icon.setColorFilter(filter);
				holder.icon.setImageAlpha(255);
				if (data[position].enabled == true) {
					holder.sw.setChecked(true);
					holder.price.setVisibility(View.GONE);
					holder.title.setTextColor(Color.BLUE);
					holder.sub_title.setTextColor(Color.BLUE);
				} else {
					holder.sw.setChecked(false);
					holder.price.setVisibility(View.VISIBLE);
					holder.title.setTextColor(Color.BLACK);
					holder.sub_title.setTextColor(Color.BLACK);
				}
			} else {
				// An unpurchased item is drawn in grayscale at alpha 64 of 255, about a quarter
				// opacity, with light gray text and the price shown.
				holder.sw.setChecked(false);
				holder.price.setVisibility(View.VISIBLE);
				holder.title.setTextColor(Color.LTGRAY);
				holder.sub_title.setTextColor(Color.LTGRAY);
				ColorMatrix matrix = new ColorMatrix();
				matrix.setSaturation(0);
				ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
				holder.icon.setColorFilter(filter);
				holder.icon.setImageAlpha(64);
			}
		} else {
			holderMenu.title.setText(data[position].title);
			holderMenu.sub_title.setText(data[position].description);
			if (data[position].icon_id != 0)
				holderMenu.icon.setImageResource(data[position].icon_id);
			// Bundle icons are always drawn in full color; only the text color shows the enabled
			// state.
			ColorMatrix matrix=new ColorMatrix();
			matrix.setSaturation(1);
			ColorMatrixColorFilter filter=new ColorMatrixColorFilter(matrix);
			holderMenu.icon.setColorFilter(filter);
			holderMenu.icon.setImageAlpha(255);
			if(data[position].enabled==true) {
				holderMenu.title.setTextColor(Color.BLUE);
				holderMenu.sub_title.setTextColor(Color.BLUE);
			} else {
				holderMenu.title.setTextColor(Color.BLACK);
				holderMenu.sub_title.setTextColor(Color.BLACK);
			}
		}
  
		return vi;
	}
	public boolean isEnabled(int position) {
		// Only the row at position 2 is not selectable, whatever item it holds; every other
		// position is.
		if (position == 2)
			return false;
		else
			return true;
	}
}
