/*
 * A full-screen dialog for the routing settings of the current moving method, read from the
 * "prefs_moving_type" preference. reloadData queries the mm_routing rows whose value is above 1
 * and builds one row per result. Each row has a routing checkbox and a notify checkbox, and these
 * write straight to Map_DB through the row's rowid. Reset recalculates the routing flags in SQL
 * and rebuilds the list. Done dismisses the dialog. Only the three-argument constructor sets mdb,
 * which onCreate and reloadData both need.
 */
package com.priravio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priravio.classes.Map_DB;
import com.priravio.classes.Moving_Method;

public class MM_Settings_Dialog extends Dialog implements
		View.OnClickListener {

	Activity c; 
	public Map_DB mdb;
	OFRM app;
	
	LinearLayout ll_Settings;
	Button btn_Done, btn_Reset;
	
	public MM_Settings_Dialog(Context context, int themeResId, Map_DB mdb) {
		super(context, themeResId);
		// The context must be an Activity, and its application must be OFRM, because onCreate
		// casts it.
		this.c = (Activity) context;
		this.mdb = mdb;
	}	

	public MM_Settings_Dialog(Activity a) {
		super(a);
		this.c = a;
	}	

	TextView tv_Title;

	@Override
	public void onClick(View v) {
		// Every click dismisses the dialog. Only btn_Done registers this listener.
		switch (v.getId()) {
		default:
			dismiss();
			break;
		}

	}			
	
	/**
	 * Maps each row's position to its mm_routing rowid. The checkbox listeners find their row
	 * through the view tag.
	 */
	int[] ids;
	
	void reloadData(){
		
		// Clears the old rows so a reload after Reset does not add duplicates.
		ll_Settings.removeAllViews();
		
		// The preference is stored as a string, with "1" as the default. A non-numeric value
		// throws NumberFormatException.
		int mm = Integer.valueOf(app.dlg_prefs.getString("prefs_moving_type", "1"));
		
		// Columns are read by position: 0 routing, 1 notify, 2 rowid, 3 the name in the
		// OFRM.MapLang column, 4 value.
		Cursor c = mdb.rawQuery("select " +
				"mm_routing.routing, " +
				"mm_routing.notify, " +
				"mm_routing.rowid, " +
				"map_attributes." + OFRM.MapLang +
				",mm_routing.value" +
				" from mm_routing, map_attributes where mm_routing.mm_id = " + mm + " AND" + 
				" mm_routing.value > 1 And" +
				" map_attributes.id_map_attributes = mm_routing.attribute_id", null);
		
		int nc = c.getCount();
		
		if(nc > 0){
			try{
				ids = new int[nc];
 				int i=0;
 				 while(c.moveToNext()){
 					 // The local Cursor c hides the field, so this.c is the Activity used as the
 					 // view context.
 					 LinearLayout ll = new LinearLayout(this.c); 
 					 ll.setOrientation(LinearLayout.VERTICAL);				 
 					 getLayoutInflater().inflate(R.layout.mm_settings_row, ll);
 					 // Get ID
 					 ids[i] = c.getInt(2);
 					 CheckBox cb_r = (CheckBox)ll.findViewById(R.id.cb_mm_settings_row_routing);
 					 CheckBox cb_n = (CheckBox)ll.findViewById(R.id.cb_mm_settings_row_alert);
 					 // A stored 1 checks the box, and any other value leaves it unchecked.
 					 cb_r.setChecked(c.getInt(0)==1);
 					 cb_n.setChecked(c.getInt(1)==1);
 					 TextView n = (TextView)ll.findViewById(R.id.tv_mm_settings_row_name);
 					 n.setText(c.getString(3));
 					 // Set listeners
 					 
 					cb_r.setTag(i);
 					cb_r.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
 						@Override
 						public void onCheckedChanged(CompoundButton buttonView,
 								boolean isChecked) {
 							// For example, the third row has tag 2, so the listener writes to the
 							// rowid in ids[2].
 							int tag = (Integer)buttonView.getTag();
 							mdb.set_mm_routing_routing(ids[tag], isChecked?1:0);
 							
 						}
 					});
 					
 					OFRM.Log("mm_routing.value=" + c.getInt(4));
 						
					cb_n.setTag(i);
 					cb_n.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
 						@Override
 						public void onCheckedChanged(CompoundButton buttonView,
 								boolean isChecked) {
 							int tag = (Integer)buttonView.getTag();
 							mdb.set_mm_routing_notify(ids[tag], isChecked?1:0);
 							
 						}
 					});				 					

 					 ll_Settings.addView(ll); 
 					 i++;
 				 }
				
			}catch(Exception e){
				OFRM.Log("ERROR: when reading mm_routing."+e.getMessage());
			};
		}		
		c.close();
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (OFRM) c.getApplication();
		
		 // Declared final so the Reset listener can use it.
		 final int mm = Integer.valueOf(app.dlg_prefs.getString("prefs_moving_type", "1")); 
		 		 		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setContentView(R.layout.moving_method_settings);
        tv_Title = (TextView)findViewById(R.id.tv_mm_settings_row_name);
        Moving_Method[] mmms = mdb.get_moving_methods();
        // Moving method ids start at 1 and the array starts at 0, so mm=1 reads mmms[0].
        tv_Title.setText(mmms[mm-1].name);
        
		btn_Done = (Button) findViewById(R.id.btn_mm_settings_done);
		btn_Done.setOnClickListener(this);
		
        btn_Reset = (Button) findViewById(R.id.btn_mm_settings_reset);
		btn_Reset.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sets routing to 1 for values 1 to 3 and to 0 for others, so value 2 gives 1 and
				// value 5 gives 0. Notify stays unchanged.
				mdb.execSQL("update mm_routing set routing=(value>0 and value<4) where mm_id=" + mm);
				reloadData();
			}
		});
		
		// Must be assigned before reloadData, which clears it and adds rows to it.
		ll_Settings = (LinearLayout)findViewById(R.id.ll_mm_settings_holder);
				
		reloadData();
		

	}
}
