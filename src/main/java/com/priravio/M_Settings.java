/*
 * Hosts the settings screen. The activity sets the interface locale from OFRM.UILang, opens a
 * Map_DB on OFRM.Path and then places MyPreferenceFragment. That fragment loads the preference XML
 * and fills the moving-type and routing-method lists from the database. The activity's static
 * fields (app, mdb, ctx and the preference handles) are the state shared with the static nested
 * fragment, so the activity's onCreate must run first. Change listeners gate some options behind
 * OFRM.Features through Has_Feature, and most listeners write the choice themselves and return
 * false so the framework does not store it again. Preferences are saved with the instance state
 * and reloaded on restore.
 */
package com.priravio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.widget.BaseAdapter;

import com.priravio.classes.Map_DB;
import com.priravio.classes.Moving_Method;
import com.priravio.classes.Routing_Method;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class M_Settings extends PreferenceActivity {

	Context context = this;
	/**
	 * The application object and map database are static so the nested fragment, which holds no
	 * reference to this activity, can reach them; both are assigned in onCreate.
	 */
	static  OFRM app;
	static  Map_DB mdb;

	/**
	 * Set in onCreate; Has_Feature builds its purchase dialog on this context, so it must be a
	 * live activity context when the listeners fire.
	 */
	public static Context ctx;

	/**
	 * Routing-method list; SetMovingAttr rewrites its key to "ma_<moving type id>" so each moving
	 * type keeps its own routing choice.
	 */
	static ListPreference temp_scr;
	static CheckBoxPreference  Prefs_3d;
	static ListPreference  Prefs_Dem;
	static CheckBoxPreference  Prefs_JCV_3d;
	static CheckBoxPreference  Prefs_JCV_2d;
	static CheckBoxPreference  Prefs_LaneAsist_3d;
	static CheckBoxPreference  Prefs_LaneAsist_2d;

	/**
	 * Moving-type list, filled with moving method names as entries and their ids as values.
	 */
	static ListPreference RoutingMovingTypes;

	/**
	 * True only when the stored "download_db_3g" string is exactly "true"; any other or missing
	 * value gives false.
	 */
	static boolean AllowDownload3G;

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Returns true when OFRM.Features marks the feature index as owned; otherwise it shows a
	 * dialog naming the feature and returns false. The title array is indexed one lower than the
	 * feature, e.g. feature 12 reads feature_titles[11], so index 0 cannot be named here.
	 */
	public static boolean Has_Feature(int feat){

		if (OFRM.Features[feat] == true){
			return true;
		} else {
			String[] feature_names = ctx.getResources().
					getStringArray(R.array.feature_titles);

			AlertDialog.Builder feature_alert = new AlertDialog.Builder(ctx);
			feature_alert.setTitle(ctx.getString(R.string.ft_purchase_required));
			feature_alert.setMessage( 
					ctx.getString(R.string.ft_operation_req) +
					" " + feature_names[feat-1] + " " + 
					ctx.getString(R.string.ft_purchased));
			// Cancel only dismisses the dialog; the method has already decided to return false.
			feature_alert.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}   
			});

			feature_alert.create().show();
			return false;
		}
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The result is set to OK up front, so the caller receives it however the screen is left.
		setResult(RESULT_OK);

		setTitle(R.string.title_Prefs);

		app = ((OFRM) this.getApplication());

		ctx = this;

		//init the database
		mdb = new Map_DB(this, OFRM.Path+"/");     

		AllowDownload3G = OFRM.prefs.getString("download_db_3g", "false").equals("true");

		Locale locale = new Locale(OFRM.UILang); 
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		// Configuration.setLocale does not exist on older platforms; catching NoSuchMethodError
		// leaves the locale set through the public field above.
		try {
			config.setLocale(locale);
		} catch (java.lang.NoSuchMethodError nsm){
			
		}

		// The locale is applied to the application's base resources, not only this activity, so
		// strings loaded through app follow OFRM.UILang.
		app.getBaseContext().getResources().updateConfiguration(config, app.getBaseContext().getResources().getDisplayMetrics());
        
		// The fragment is added only after app, ctx and mdb are assigned, because its onCreate
		// reads them.
		getFragmentManager().beginTransaction().replace(
				android.R.id.content, new MyPreferenceFragment()).commit();

	}

	public static class MyPreferenceFragment extends PreferenceFragment

	{

		/**
		 * Builds the labels for a storage chooser. Entry 0 is internal storage with its free
		 * space, and later entries use OFRM.free_space at the same index. Bytes are shown in whole
		 * megabytes by two integer divisions, e.g. 3221225472 / 1024 / 1024 = 3072. Returns null
		 * when OFRM.eval_storage finds no paths.
		 */
		String[] populateStorageArray(){
			String[] paths = OFRM.eval_storage();
			if (paths != null){

				String[] items = new String[paths.length];
				items[0] = getString(R.string.preferences_storage_internal)
						+" - \n"+
						OFRM.network_cmd.getFreeSpaceInternal()/1024L/1024L+" "+
						getString(R.string.prefs_storage_location_free)
						;
				for (int i =1;i<OFRM.free_space.length;i++){
					Long megabytes = OFRM.free_space[i]/1024L/1024L;
					String file = paths[i];
					items[i] = getString
							(R.string.preferences_storage_external)+
							" - \n"+
							megabytes.toString()+" "+
							getString(R.string.prefs_storage_location_free)
							;
				}
				return items;
			} else {
				return null;
			}
		}   
		/**
		 * Reapplies the chosen interface language when the device configuration changes, so the
		 * settings screen keeps OFRM.UILang rather than the system language.
		 */
		@Override
		public void onConfigurationChanged(Configuration newConfig)
		{
			Locale locale = new Locale(OFRM.UILang);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			try {
				config.setLocale(locale);
			} catch (java.lang.NoSuchMethodError nsm){
				
			}
			app.getBaseContext().getResources().updateConfiguration(config, app.getBaseContext().getResources().getDisplayMetrics()); 
		}

		/**
		 * Points the routing-method list at one moving type: it selects that type in the
		 * moving-type list, loads its routing methods from the database and rebinds the key. For
		 * mid "3", index 2 is selected and the key becomes "ma_3". A stored "ma_3" value is shown
		 * if it does not contain "-1", and the dialog title is the name at position 2 of
		 * get_moving_methods. Moving type ids must be 1-based positions in that order.
		 */
		public void SetMovingAttr(String mid){
			//show the routing methods:

			RoutingMovingTypes.setValueIndex(Integer.valueOf(mid)-1);
			Log.d(OFRM.TAG,app.dlg_prefs.getString("prefs_moving_type", "-1"));
			Routing_Method[] rm;
			rm = mdb.get_routing_methods(Integer.valueOf(mid)) ;

			CharSequence[] Routs = new CharSequence[rm.length];         
			CharSequence[] RoutIn = new CharSequence[rm.length];
			for (int i=0;i<rm.length;i++) {
				Routs[i] = rm[i].name;
				RoutIn[i] = rm[i].id+"";
			}

			temp_scr.setEntries(Routs);
			temp_scr.setEntryValues(RoutIn);


			// After rebinding, the list reads and shows the per-type entry rather than one shared
			// value.
			temp_scr.setKey("ma_"+mid);

			//read the actual value:

			if (!app.dlg_prefs.getString("ma_"+mid, "-1").contains("-1")){
				String def = app.dlg_prefs.getString("ma_"+mid, "-1");

				temp_scr.setValue(def);
			}           

			Moving_Method[] mm = mdb.get_moving_methods();


			temp_scr.setDialogTitle(mm[Integer.valueOf(mid)-1].name);

			((BaseAdapter)this.getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
		}

		/**
		 * Loads the preference XML and seeds the language and unit lists from OFRM's current
		 * values. It then fills the moving-type list from the database and selects the stored
		 * moving type (default "1") before attaching the listeners.
		 */
		@Override
	public void onCreate(Bundle savedInstanceState) {    
		super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.preferences);   


			android.preference.ListPreference Prefs_ui_lang = (android.preference.ListPreference) findPreference("prefs_vis_ui_lang");
			Prefs_ui_lang.setValue( OFRM.UILang );
			android.preference.ListPreference Prefs_map_lang = (android.preference.ListPreference) findPreference("prefs_vis_map_lang");
			Prefs_map_lang.setValue( OFRM.MapLang );
			android.preference.ListPreference Prefs_metric = (android.preference.ListPreference) findPreference("prefs_vis_metric");

			// Unit list values: "0" stands for metric_system true and "1" for false, matching the
			// metric listener below.
			if (OFRM.metric_system) {
				Prefs_metric.setValue( "0" );
			} else {
				Prefs_metric.setValue( "1" );
			}

			Preference advanced = findPreference("routing_advanced_settings");
			RoutingMovingTypes = (android.preference.ListPreference) findPreference("prefs_moving_type"); 
			Prefs_3d = (android.preference.CheckBoxPreference) findPreference("prefs_vis_3d");
			Prefs_Dem = (android.preference.ListPreference ) findPreference("prefs_dem");
			Prefs_JCV_3d = (android.preference.CheckBoxPreference) findPreference("prefs_vis_show_jcv_3d");
			Prefs_JCV_2d = (android.preference.CheckBoxPreference) findPreference("prefs_vis_show_jcv_2d");
			Prefs_LaneAsist_3d = (android.preference.CheckBoxPreference) findPreference("prefs_vis_show_la_3d");
			Prefs_LaneAsist_2d = (android.preference.CheckBoxPreference) findPreference("prefs_vis_show_la_2d");



			Moving_Method[] rm;
			rm = mdb.get_moving_methods();

			CharSequence[] Routs = new CharSequence[rm.length];         
			CharSequence[] RoutIn = new CharSequence[rm.length];
			for (int i=0;i<rm.length;i++) {
				Routs[i] = rm[i].name;
				RoutIn[i] = rm[i].id+"";
			}
			List<String> table_entries = new ArrayList<String>();


			ListPreference method_temp = (android.preference.ListPreference) findPreference("prefs_moving_type");
			method_temp.setEntries(Routs);
			method_temp.setEntryValues(RoutIn);


			//init the second thing:
			temp_scr = (android.preference.ListPreference) findPreference("routing_routing_method");

			// Must run after temp_scr and RoutingMovingTypes are looked up, because SetMovingAttr
			// writes to both.
			SetMovingAttr(app.dlg_prefs.getString("prefs_moving_type", "1"));
			RoutingMovingTypes.setDefaultValue(app.dlg_prefs.getString("prefs_moving_type", "-1"));

			((BaseAdapter)this.getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();


			// Opens the per-moving-method dialog full screen with the shared database; returning
			// false lets normal click handling continue.
			advanced.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){                   

				@Override
				public boolean onPreferenceClick(Preference arg0) {

					MM_Settings_Dialog Moving_Method_Preferences = new MM_Settings_Dialog(getActivity(),android.R.style.Theme_Black_NoTitleBar_Fullscreen,mdb);
					Moving_Method_Preferences.show();


					return false;
				}               


			}); 

			//features tab:
			Prefs_JCV_3d.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					if(!Has_Feature(12)) {
						return false;
					}else{

						return Has_Feature(12);
					}
				}
			});

			// The 3D view toggle is always accepted.
			Prefs_3d.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {

					return true;

				}
			});

			// These listeners accept a change only when the given feature index is owned; a false
			// return leaves the checkbox or list at its old value and Has_Feature shows the
			// purchase dialog.
			Prefs_JCV_2d.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					return Has_Feature(12);

				}
			});

			Prefs_Dem.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					return Has_Feature(9);

				}
			});

			Prefs_LaneAsist_3d.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					return Has_Feature(13);

				}
			});


			Prefs_LaneAsist_2d.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					return Has_Feature(13);

				}
			});





			RoutingMovingTypes.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {

					String item = newValue.toString();
					
					// Moving types 9, 10, 11, 18 and 19 need feature 1 or 2, and the feature check
					// runs only for those ids. If feature 1 is missing, its purchase dialog
					// appears and feature 2 is then checked too, which can show a second dialog.
					if ((item.contentEquals("9")||item.contentEquals("10")||item.contentEquals("11")||item.contentEquals("18")||item.contentEquals("19"))&&(Has_Feature(1)|| Has_Feature(2)) == false){
						return false;
					}

					// The choice is committed by hand and the listener returns false, so the
					// framework does not persist it again. SetMovingAttr then updates the visible
					// selection and the routing list.
					app.dlg_prefs.edit().putString("prefs_moving_type", item).commit();

					SetMovingAttr(item);

					((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged(); 


					return false;
				}  
			});



			// Stores the routing method under "ma_<current moving type>", e.g. type 4 and method
			// "7" writes "ma_4" = "7". Nothing is stored while the moving type is unset or not
			// above zero.
			temp_scr.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					String item = newValue.toString();


					//add routing method to database:
					String transport_type = app.dlg_prefs.getString("prefs_moving_type", "0");

					if (Integer.valueOf(transport_type)>0){

						app.dlg_prefs.edit().putString("ma_"+transport_type,item).commit();


						Log.d(OFRM.TAG, "RA for ID "+transport_type+": "+app.dlg_prefs.getString("ma_"+transport_type,"-1"));
						temp_scr.setValue(item);		
					}

					((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged(); 
					return false;
				}                
			});


			// Saves preferences before handing the language to set_ui_locale_restart; returning
			// false keeps the framework from storing the list value itself.
			Prefs_ui_lang.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {

					String item = newValue.toString();

					((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();

					app.save_preferences();

					app.set_ui_locale_restart(item);

					return false;
				}
			});


			// Applies the map language through the app and saves it. The list value is then set
			// directly, because returning false skips the framework's own update.
			Prefs_map_lang.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
				public boolean onPreferenceChange(Preference preference, final Object newValue) {						

					String language = newValue.toString();

					app.set_map_locale(language);

					app.save_preferences();

					((ListPreference) preference).setValue( language );
					((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();


					return false;
				}
			});




			// Value "0" turns metric_system on and anything else turns it off. The change is saved
			// through app.save_preferences and shown by setting the list value directly.
			Prefs_metric.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
				public boolean onPreferenceChange(Preference preference, final Object newValue) {						

					String mm = newValue.toString();


					if ( mm.equals("0") ) {
						OFRM.metric_system = true;
					} else {
						OFRM.metric_system = false;
					}

					app.save_preferences();


					((ListPreference) preference).setValue( mm );
					((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
					return false;
				}
			});

		}


	}




	@Override
	public void onSaveInstanceState(Bundle icicle) 
	{
	    // Preferences are written before the framework stores its state, so the latest settings
	    // survive if the process is killed after this point.
	    app.save_preferences();
	    super.onSaveInstanceState(icicle);
	    
	}
	
	@Override
	public void onRestoreInstanceState(Bundle icicle) 
	{
	    super.onRestoreInstanceState(icicle);
	    // Reloads preferences after the framework has restored its views.
	    app.load_preferences();
	    
	}

}
