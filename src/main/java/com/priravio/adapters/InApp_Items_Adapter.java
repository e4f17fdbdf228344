/*
 * List adapter for in-app purchase items that draws bundles and single items with the same row
 * layout. Bundles are told apart only by a light blue background. isEnabled makes a row
 * unselectable when its item depends on another item that is not enabled. isRelationEnabled does
 * that lookup in OFRM.iapp's bundle and SKU lists, converting the list position into an index in
 * those lists. getView reuses a tagged ViewHolder and styles each row by its purchased, enabled
 * and not_implemented flags.
 */
package com.priravio.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.priravio.OFRM;
import com.priravio.R;
import com.priravio.classes.InApp_Items;
import com.priravio.classes.POI;

import java.util.ArrayList;

public class InApp_Items_Adapter extends BaseAdapter {
  
  	private Activity activity;  
  	public InApp_Items data[];  
  	POI tempValues=null;  
  	int i=0;  

  	/**
  	 * Static and replaced by each constructor, so every instance uses the inflater of the latest
  	 * Activity.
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
	}

	public InApp_Items_Adapter(Activity a, InApp_Items d[]) {  
		activity = a;  
		data=d;  
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	}

	/**
	 * Only logs "CLICK" under OFRM.TAG.
	 */
	private View.OnClickListener myClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d(OFRM.TAG,"CLICK");
		}
	};

	/**
	 * Positions up to OFRM.Bundles.length return true. Beyond that, the SKU index is
	 * position+1-num_bundles: with 3 bundles, position 5 maps to SKU 3, and if its relation is 1
	 * while skuList[1] is not enabled, the result is false.
	 */
	boolean isRelationEnabled(int current_item) {
		int num_bundles=OFRM.Bundles.length;

		if(current_item<=num_bundles) {
			int relation=OFRM.iapp.bundList.get(current_item).relation;
		}
		else {
			ArrayList<InApp_Items> skus=OFRM.iapp.skuList;
			int sku_index=current_item+1-num_bundles;
			int relation=skus.get(sku_index).relation;
			if(relation>=0 && !OFRM.iapp.skuList.get(relation).enabled) {
				Log.d(OFRM.TAG,"RELATION: this "+OFRM.iapp.skuList.get(sku_index).skuId+" is related to "+OFRM.iapp.skuList.get(relation).skuId);
				return false;
			}
		}

		return true;
	}

	public boolean isEnabled(int position) {				// disable an entry whose related item is not enabled
		// A negative relation means the item depends on nothing and is always selectable.
		int relation=data[position].relation;
		if(relation>=0)
			return isRelationEnabled(position);
		return true;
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
	
	public View getView(int position, View convertView, ViewGroup parent)
	{		
	    View vi = convertView;  
        ViewHolder holder;  
	    if(convertView==null)  
        {
	        vi = inflater.inflate(R.layout.inapp_items_row, null);
	    	
	        holder = new ViewHolder();  

            holder.title = (TextView)vi.findViewById(R.id.inapp_title);  
            holder.sub_title = (TextView)vi.findViewById(R.id.inapp_desc);  
            holder.icon = (ImageView)vi.findViewById(R.id.inapp_icon);
            holder.price = (TextView)vi.findViewById(R.id.inapp_price); 
            holder.sw=(Switch)vi.findViewById(R.id.inapp_switch);

            vi.setTag( holder );  
        }
        else   
            holder=(ViewHolder)vi.getTag();  
  
	    if(data[position].is_bundle)
			vi.setBackgroundColor(Color.argb(32,104,195,255));
	    else
			vi.setBackgroundColor(Color.WHITE);

		if(data[position].not_implemented) {
			// Only sets the row unclickable; the styling below is the same whether or not the item
			// is implemented.
			vi.setClickable(false);						// not implemented entries are not clickable
		}

						// The switch only shows state, so taps go to the row instead.
						holder.sw.setClickable(false);
			{
	        holder.title.setText(data[position].title);
	        holder.sub_title.setText(data[position].description);
		    holder.price.setText(data[position].price);
	        if(data[position].icon_id!=0)
		        holder.icon.setImageResource(data[position].icon_id);
			// Purchased items get a full-color, opaque icon and black text. Enabled ones show the
			// switch on and hide the price; the others show the switch off and the price.
			if(data[position].purchased)
			{
		        ColorMatrix matrix=new ColorMatrix();
		    	matrix.setSaturation(1);
		    	ColorMatrixColorFilter filter=new ColorMatrixColorFilter(matrix);
	        holder.icon.setColorFilter(filter);
	        holder.icon.setImageAlpha(255);
	        if(data[position].enabled==true)
	        {
	        	holder.sw.setChecked(true);
		        holder.price.setVisibility(View.GONE);
		        holder.title.setTextColor(Color.BLACK);
		        holder.sub_title.setTextColor(Color.BLACK);
	        }
	        else
	        {
	        	holder.sw.setChecked(false);
		        holder.price.setVisibility(View.VISIBLE);
				holder.title.setTextColor(Color.BLACK);
				holder.sub_title.setTextColor(Color.BLACK);
	        }
	        
			}
			else
			{
				// Unpurchased items show the price, light gray titles, dark gray descriptions and
				// a grayscale icon at alpha 64 of 255.
				holder.sw.setChecked(false);
			    holder.price.setVisibility(View.VISIBLE);
				if(data[position].not_implemented) {
					holder.title.setTextColor(Color.LTGRAY);
					holder.sub_title.setTextColor(Color.DKGRAY);
				} else {
					holder.title.setTextColor(Color.LTGRAY);
					holder.sub_title.setTextColor(Color.DKGRAY);
				}
		        ColorMatrix matrix=new ColorMatrix();
		    	matrix.setSaturation(0);
		    	ColorMatrixColorFilter filter=new ColorMatrixColorFilter(matrix);
	        holder.icon.setColorFilter(filter);
	        holder.icon.setImageAlpha(64);
			}
			}
  
		return vi;

	}

}
