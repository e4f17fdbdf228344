/*
 * Preference screen for routing and moving options. onCreate stores the application, the context
 * and a Map_DB in static fields, applies the UILang locale and shows MyPreferenceFragment, which
 * is built from R.xml.trackprefs. It also creates a static listener that calls
 * Main_UI.updateCurrentTrack on every preference change. The fragment registers that listener on
 * resume and removes it on pause. The nested fragment is static and reaches app, mdb and the list
 * preferences only through these static fields, so onCreate must have run, and RoutingMovingTypes
 * and temp_scr must be set, before SetMovingAttr is called.
 */
package com.priravio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.widget.BaseAdapter;

import com.priravio.classes.Map_DB;
import com.priravio.classes.Moving_Method;
import com.priravio.classes.Routing_Method;

import java.util.Locale;

public class T_Settings extends PreferenceActivity {
    static SharedPreferences.OnSharedPreferenceChangeListener spChanged;
	    
    static OFRM app;
    static Context ctx;
    static Map_DB mdb;
    static ListPreference RoutingMovingTypes;
    static ListPreference temp_scr;

    protected void onPause() {
		super.onPause();
	
	}

	/**
	 * Feature ids index OFRM.Features directly but feature_titles at id-1, so feature 3 is named
	 * by title index 2. The dialog does not block, so the caller gets false at once while the
	 * dialog is still showing.
	 */
	boolean Has_Feature(int which_feature) {
		if(OFRM.Features[which_feature]==true)
			return true;
		String[] featurerow = getResources().getStringArray(R.array.feature_titles);
		AlertDialog About_dlg= new AlertDialog.Builder(this)
		      .setTitle(getString(R.string.ft_purchase_required))
		      .setMessage(getString(R.string.ft_operation_req) + " " + featurerow[which_feature-1] + " " + getString(R.string.ft_purchased))
		      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            }})
		      .create();
		About_dlg.show();
		return false;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
		    // RESULT_OK is set up front, so the caller receives it however the screen is closed.
		    setResult(Activity.RESULT_OK);
		    setTitle(R.string.title_Prefs);
		    app= (OFRM) getApplication();
		    ctx = getApplicationContext();
		    // Opens the map database in the directory OFRM.Path, with a trailing slash added.
		    mdb= new Map_DB(this,OFRM.Path + "/");

			Locale locale = new Locale(OFRM.UILang);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale=locale;
			app.getBaseContext().getResources().updateConfiguration(config, app.getBaseContext().getResources().getDisplayMetrics());

	      	
	      	// Replacing android.R.id.content makes the fragment fill the whole window.
	      	getFragmentManager().beginTransaction().replace(android.R.id.content, new MyPreferenceFragment()).commit();
	    
		    // SharedPreferences keeps its listeners only through weak references, so this static
		    // field is what keeps the listener alive between registration in onResume and removal
		    // in onPause.
		    spChanged = new SharedPreferences.OnSharedPreferenceChangeListener()
		    {
		        @Override
		        public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
				    Main_UI.updateCurrentTrack();
		        }
		    };
			
    }
 
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
            super.onSaveInstanceState(savedInstanceState);
    }
 
    @SuppressWarnings("deprecation")
	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
            super.onRestoreInstanceState(savedInstanceState);

    }
    public static class MyPreferenceFragment extends PreferenceFragment
    {

	/**
	 * which_type is a 1-based numeric string. For "2", routing type index 1 is selected, routing
	 * methods for type 2 are loaded, the title comes from moving_methods[1], and the choice is
	 * saved under key "ma_2". A non-numeric value throws NumberFormatException.
	 */
	public void SetMovingAttr(String which_type) {
		Moving_Method moving_methods[];
				Routing_Method RTypes[];

				RoutingMovingTypes.setValueIndex(Integer.valueOf(which_type)-1);
				Log.d(OFRM.TAG,app.dlg_prefs.getString("prefs_moving_type", "-1"));

				RTypes = mdb.get_routing_methods(Integer.valueOf(which_type));
				// Parallel arrays: the method names are the labels shown, and their ids as strings
				// are the stored values.
				CharSequence entries[] = new CharSequence[RTypes.length];
				CharSequence entryValues[] = new CharSequence[RTypes.length];

		for ( int indx = 0; indx < RTypes.length; indx ++ ) {
							entries[indx] = RTypes[indx].name;
							entryValues[indx] = RTypes[indx].id + "";
		}

		temp_scr.setEntries(entries);
		temp_scr.setEntryValues(entryValues);
		// Rekeying temp_scr makes each moving type keep its own saved routing method.
		temp_scr.setKey("ma_"+which_type);
				// "-1" is the default for a missing key. Any stored value containing "-1" is
				// treated as unset, and the preference's current value is left as it is.
				if ( ! app.dlg_prefs.getString("ma_"+which_type,"-1").contains("-1") ) {
					String currentMethod = app.dlg_prefs.getString("ma_"+which_type, "-1");
					temp_scr.setValue(currentMethod);
				}

				moving_methods = mdb.get_moving_methods();
				temp_scr.setDialogTitle(moving_methods[Integer.valueOf(which_type) - 1].name);
		((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();	// refresh UI
        }
        

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.trackprefs);

        }
 

		@Override
		public void onResume() { // Set up a listener whenever a key changes             
		    super.onResume();
			// Registered only while the fragment is visible, so preference changes made elsewhere
			// do not call updateCurrentTrack.
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(spChanged);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onPause() { // Unregister the listener whenever a key changes             
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(spChanged);             
			super.onPause();     
		} 
    }
}
