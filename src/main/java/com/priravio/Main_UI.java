package com.priravio;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.priravio.classes.City;
import com.priravio.classes.Core_DB;
import com.priravio.classes.Geo;
import com.priravio.classes.Map_DB;
import com.priravio.services.GPS_Logger;
import com.priravio.views.GLMapView;

/**
 * The map screen: joins the map view, the search bar, the guidance engine and the menus.
 */
public class Main_UI extends Activity {

	public static Context thiscontext;
	public static Map_DB mdb;
	public static boolean map_north = false;
	public static boolean Current_Center_Moved = false;
	public static boolean speeding_above_5km = false;

	Core_DB cdb;
	GLMapView glview;
	public EditText et_Search;
	public Button btn_Translate;
	public LinearLayout l_Search_Buttons;

	/** Metres between two points given latitude first. */
	public static double Distance(double lat1, double lon1, double lat2, double lon2) {
		return Geo.Distance(lon1, lat1, lon2, lat2);
	}

	/** Draws the map again after its roll changed. */
	public static void ReDrawNorthify() {
		GLMapView.forceRender();
	}

	/** Puts the map centre back in the middle of the view. */
	public static void fixCenterOffset() {
		GLMapView.native_set_center_offset(0, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thiscontext = this;
		setContentView(R.layout.main);
		et_Search = (EditText) findViewById(R.id.et_Search);
		btn_Translate = (Button) findViewById(R.id.btn_Translate);
		l_Search_Buttons = (LinearLayout) findViewById(R.id.l_Search_Buttons);

		mdb = new Map_DB(this, OFRM.Path + "/");
		cdb = new Core_DB(this);

		glview = (GLMapView) findViewById(R.id.glmapview);
		glview.setRenderer(glview.mRenderer);
		GLMapView.surface = glview;
		// the map opens on its first city
		City centre = mdb.get_city(1);
		GLMapView.GLInit(centre.lat, centre.lon);
	}

	static final int MENU_SAVE_ROUTE = 1, MENU_ROUTES = 2, MENU_ADD_POI = 3, MENU_POIS = 4, MENU_EXPORT = 5, MENU_IMPORT = 6,
			MENU_SETTINGS = 7, MENU_TRACK_SETTINGS = 8, MENU_LOGGING = 9, MENU_ABOUT = 10, MENU_FEATURES = 11;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SAVE_ROUTE, 0, R.string.menu_save_route);
		menu.add(0, MENU_ROUTES, 0, R.string.menu_routes);
		menu.add(0, MENU_ADD_POI, 0, R.string.menu_add_poi);
		menu.add(0, MENU_POIS, 0, R.string.menu_pois);
		menu.add(0, MENU_EXPORT, 0, R.string.menu_export);
		menu.add(0, MENU_IMPORT, 0, R.string.menu_import);
		menu.add(0, MENU_SETTINGS, 0, R.string.menu_settings);
		menu.add(0, MENU_TRACK_SETTINGS, 0, R.string.menu_track_settings);
		menu.add(0, MENU_LOGGING, 0, R.string.menu_logging);
		menu.add(0, MENU_ABOUT, 0, R.string.menu_about);
		menu.add(0, MENU_FEATURES, 0, R.string.menu_features);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_SAVE_ROUTE: SaveRoute(); return true;
			case MENU_ROUTES: ShowRoutes(); return true;
			case MENU_ADD_POI: AddPOI(); return true;
			case MENU_POIS: ShowPOIs(); return true;
			case MENU_EXPORT: ExportGPX(); return true;
			case MENU_IMPORT: ImportData(); return true;
			case MENU_SETTINGS: OpenSettings(); return true;
			case MENU_TRACK_SETTINGS: OpenTrackSettings(); return true;
			case MENU_LOGGING: ToggleLogging(); return true;
			case MENU_ABOUT: OpenAbout(); return true;
			case MENU_FEATURES: ShowFeatures(); return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// saved routes, favourite places, GPX export and import (issue 6)
	void SaveRoute() {
	}

	void ShowRoutes() {
	}

	void AddPOI() {
	}

	void ShowPOIs() {
	}

	void ExportGPX() {
	}

	void ImportData() {
	}

	// settings, track settings, track logging and About (issue 7)
	void OpenSettings() {
		startActivity(new Intent(this, M_Settings.class));
	}

	void OpenTrackSettings() {
		startActivity(new Intent(this, T_Settings.class));
	}

	/** The track GPS_Logger writes into (the last one logged once logging stops), in track_db. */
	static Core_DB track_db;
	static long current_track = 0;
	static boolean logging = false;
	static Location last_fix;

	void ToggleLogging() {
		Intent logger = new Intent(this, GPS_Logger.class);
		if (!logging) {
			track_db = cdb;
			current_track = cdb.add_Track(Color.parseColor(OFRM.prefs.getString("track_color", "#FF0000")),
					Integer.valueOf(OFRM.prefs.getString("track_thickness", "3")));
			last_fix = null;
			updateCurrentTrack();
			startService(logger);
		} else {
			stopService(logger);
		}
		logging = !logging;
	}

	/** A fix from GPS_Logger: a point of the current track, whose length grows by the step from the last fix. */
	public static void process_track_logging(Location loc) {
		track_db.add_Track_Point_Location(current_track, loc);
		if (last_fix != null) {
			ContentValues values = new ContentValues();
			values.put(Core_DB.f_Tracks_Meters, track_db.get_Track(current_track).meters + last_fix.distanceTo(loc));
			track_db.update_Tracks(current_track, values);
		}
		last_fix = loc;
	}

	/** Gives the current track T_Settings' colour, thickness and visibility, in Core_DB and on the map. */
	public static void updateCurrentTrack() {
		if (current_track == 0) return;
		track_db.set_Track_Color(current_track, Color.parseColor(OFRM.prefs.getString("track_color", "#FF0000")));
		track_db.set_Track_Thickness(current_track, Integer.valueOf(OFRM.prefs.getString("track_thickness", "3")));
		boolean visible = OFRM.prefs.getBoolean("track_visible", true);
		ContentValues values = new ContentValues();
		values.put(Core_DB.f_Tracks_Visible, visible ? 1 : 0);
		track_db.update_Tracks(current_track, values);
		if (visible) GLMapView.native_enable_track((int) current_track);
		else GLMapView.native_disable_track((int) current_track);
	}

	void OpenAbout() {
		// About joins the build with InAppManager (OFRM.iapp), so it is named here, not referenced
		startActivity(new Intent().setClassName(this, "com.priravio.About"));
	}

	// features and purchases (issue 8)
	void ShowFeatures() {
	}
}
