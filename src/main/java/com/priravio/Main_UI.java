package com.priravio;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.priravio.classes.City;
import com.priravio.classes.Core_DB;
import com.priravio.classes.Geo;
import com.priravio.classes.Map_DB;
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
}
