/*
 * Runs the map screen. onCreate opens the map database, the core database, the guidance engine and
 * the map view, builds the start and finish search rows, and starts GPS once location permission
 * is granted. Typing fills a result list for the active row's step. Choosing a result fills the
 * row and records history. Once both rows point at a map object, it asks the native map library
 * for a route and loads it into Navigation_Route. Each fix then moves the map marker or advances
 * guidance, whose flags drive the turn signs, speech, lane and junction views and speed warnings.
 * Menu dialogs work on the same Core_DB, and static track fields are shared with GPS_Logger.
 */
package com.priravio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import com.priravio.adapters.Domain_Items_Adapter;
import com.priravio.adapters.Favorite_POI_Adapter;
import com.priravio.adapters.InApp_Items_Adapter;
import com.priravio.classes.City;
import com.priravio.classes.Core_DB;
import com.priravio.classes.GNSS_Status;
import com.priravio.classes.GPS_Status;
import com.priravio.classes.Geo;
import com.priravio.classes.InAppManager;
import com.priravio.classes.InApp_Items;
import com.priravio.classes.Kvartal;
import com.priravio.classes.Map_DB;
import com.priravio.classes.Map_Object;
import com.priravio.classes.Navigation_Route;
import com.priravio.classes.Navigation_UI;
import com.priravio.classes.POI;
import com.priravio.classes.Route;
import com.priravio.classes.Search_WayPoint;
import com.priravio.classes.Title_Description;
import com.priravio.classes.Track;
import com.priravio.classes.WayPoint;
import com.priravio.models.Search_Row_Model;
import com.priravio.services.GPS_Logger;
import com.priravio.views.GLMapView;
import com.priravio.views.LaneAssistLine;
import com.priravio.views.ScaleLine;

/**
 * The map screen: joins the map view, the search bar, the guidance engine and the menus.
 */
public class Main_UI extends Activity implements LocationListener {

	/**
	 * Shared static context, which both this activity and BaseFiles_Download set to themselves
	 * when created.
	 */
	public static Context thiscontext;
	/**
	 * Replaced in each onCreate by a Map_DB over the files in OFRM.Path.
	 */
	public static Map_DB mdb;
	public static boolean map_north = false;
	public static boolean Current_Center_Moved = false;
	public static boolean speeding_above_5km = false;

	Core_DB cdb;
	Navigation_Route nav_route;
	Navigation_UI nav_ui;
	/**
	 * The route last loaded, kept for SaveRoute. It stays an empty Route until one is loaded, so
	 * SaveRoute returns early until then.
	 */
	Route current_route = new Route();
	GLMapView glview;
	public EditText et_Search;
	public Button btn_Translate;
	public LinearLayout l_Search_Buttons;
	/**
	 * The two search rows. Routing starts only when both have an Object_ID above zero.
	 */
	Search_WayPoint wp_start, wp_finish;
	/** The row whose button was tapped last: the search box searches for it. */
	public Search_WayPoint searching_row;
	ListView lv_Search_Results;
	/**
	 * The rows behind the result list, in the same order as the titles shown, so a tapped position
	 * maps straight back to its row.
	 */
	ArrayList<Search_Row_Model> results = new ArrayList<Search_Row_Model>();
	/**
	 * True when the last search text was empty. Choose then restores the row from a history record
	 * instead of reading it from the map.
	 */
	boolean results_from_history;
	ImageView iv_turn_sign, iv_speed_limit;
	TextView tv_turn_text;
	ScaleLine scaleline;
	LaneAssistLine laneassist;
	GpsStatus.Listener gps_status;

	/** Metres between two points given latitude first. */
	public static double Distance(double lat1, double lon1, double lat2, double lon2) {
		// Geo.Distance takes longitude first, so each pair is swapped here.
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
		// guidance texts (ComposeTurnText) read the UI language chosen since Splash from here
		OFRM.instance = this;
		setContentView(R.layout.main);
		et_Search = (EditText) findViewById(R.id.et_Search);
		btn_Translate = (Button) findViewById(R.id.btn_Translate);
		l_Search_Buttons = (LinearLayout) findViewById(R.id.l_Search_Buttons);

		mdb = new Map_DB(this, OFRM.Path + "/");
		cdb = new Core_DB(this);
		nav_route = new Navigation_Route(this, mdb);
		nav_ui = new Navigation_UI(this, (OFRM) getApplication());
		nav_ui.Init();
		nav_ui.scale = getResources().getDisplayMetrics().density;
		// Each onCreate makes a new InAppManager, and onDestroy calls its Done.
		OFRM.iapp = new InAppManager();
		OFRM.iapp.Init(this);

		glview = (GLMapView) findViewById(R.id.glmapview);
		glview.setRenderer(glview.mRenderer);
		GLMapView.surface = glview;
		// the map opens on its first city
		City centre = mdb.get_city(1);
		GLMapView.GLInit(centre.lat, centre.lon);

		lv_Search_Results = (ListView) findViewById(R.id.lv_Search_Results);
		iv_turn_sign = (ImageView) findViewById(R.id.iv_turn_sign);
		iv_speed_limit = (ImageView) findViewById(R.id.iv_speed_limit);
		tv_turn_text = (TextView) findViewById(R.id.tv_turn_text);
		scaleline = (ScaleLine) findViewById(R.id.scaleline);
		laneassist = (LaneAssistLine) findViewById(R.id.laneassist);
		// Lane guidance stays hidden until an update sets the lanes flag (64).
		laneassist.hide();
		// The start row is added first and the finish row second, so they show in that order in
		// l_Search_Buttons.
		wp_start = AddSearchRow(0);
		wp_finish = AddSearchRow(2);
		et_Search.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// Every edit reruns Search with the trimmed text, and an empty text lists history.
			public void afterTextChanged(Editable s) {
				Search(s.toString().trim());
			}
		});
		lv_Search_Results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes results directly, because the adapter was built from it in the
				// same order.
				Choose(results.get(position));
			}
		});
		btn_Translate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Replaces the text with its translation from the UI language's column to the map
				// language's. setText fires the text watcher, so the translated text is searched
				// at once.
				et_Search.setText(cdb.get_Translation(et_Search.getText().toString().trim(), DictionaryLang(OFRM.UILang), DictionaryLang(OFRM.MapLang)));
			}
		});
		// Places that alert are put on the map at start.
		ShowAlertPOIs();
		// tracks with nothing logged go; the visible ones are drawn
		cdb.del_empty_Tracks();
		for (Track t : cdb.get_Visible_Tracks()) GLMapView.native_enable_track((int) t.id);
		// With permission already granted, GPS starts now. Otherwise the answer arrives in
		// onRequestPermissionsResult under request code 1.
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) StartLocation();
		else requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is checked because a single permission was requested. A denial
		// leaves GPS off.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) StartLocation();
	}

	void StartLocation() {
		// From Android 11 (API R) a GNSS_Status is used, and below it a GPS_Status. Fixes then
		// come from the GPS provider at most every 1000 ms, with no minimum distance, to
		// onLocationChanged.
		gps_status = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? new GNSS_Status(this) : new GPS_Status(this);
		((LocationManager) getSystemService(LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
	}

	/** The dictionary's column for a language: Spanish is its sp column. */
	static String DictionaryLang(String lang) {
		return lang.equals("es") ? "sp" : lang;
	}

	Search_WayPoint AddSearchRow(int icon) {
		Search_WayPoint wp = new Search_WayPoint(this, 0);
		// Every text field starts as an empty string rather than null, so Search can call
		// wp.street.length() before a street is chosen.
		wp.poi_name = wp.country = wp.city = wp.kvartal = wp.street = wp.street_number = "";
		wp.Set_Icon(icon);
		wp.set_Country_Listener(this);
		wp.set_City_Listener(this);
		wp.set_Kvartal_Listener(this);
		wp.set_Street_Listener(this);
		wp.set_Number_Listener(this);
		wp.set_POI_Listener(this);
		l_Search_Buttons.addView(wp);
		return wp;
	}

	/** Lists what the map holds for the row's step, or the row's history for an empty text. */
	void Search(String text) {
		Search_WayPoint wp = searching_row;
		results.clear();
		// Empty text means history. The flag is set even when no row is active.
		results_from_history = text.length() == 0;
		if (wp == null) return;
		if (results_from_history) {
			// Step 3 (places) has its own history list, and the other steps share get_History.
			results.addAll(wp.step == 3 ? cdb.get_POI_History(wp, 0, 0) : cdb.get_History(wp));
		} else if (wp.step == 0) {
			// Step 0 matches countries by prefix. The text plus % is bound as the LIKE argument,
			// and the column is the map language's, so typing "Bu" lists countries whose name
			// starts with Bu.
			Cursor c = mdb.rawQuery("SELECT rowid, " + OFRM.MapLang + " FROM countries WHERE " + OFRM.MapLang + " LIKE ?", new String[] { text + "%" });
			while (c.moveToNext()) results.add(new Search_Row_Model(c.getString(1), "", c.getLong(0), R.drawable.city_24, 0));
			c.close();
		} else if (wp.step == 1) {
			// Step 1 builds one list with cities first, each with its region name, and then
			// districts (kvartali) with their city name, both matched by prefix.
			Cursor c = mdb.rawQuery("SELECT cities.rowid, cities.*, regions." + OFRM.MapLang + " as region FROM cities LEFT JOIN regions ON regions.rowid = cities.region_id WHERE cities." + OFRM.MapLang + " LIKE ?", new String[] { text + "%" });
			while (c.moveToNext()) results.add(new Search_Row_Model(mdb.get_city_cursor(c)));
			c.close();
			c = mdb.rawQuery("SELECT kvartali.rowid, kvartali.*, cities." + OFRM.MapLang + " as city FROM kvartali LEFT JOIN cities ON cities.rowid = kvartali.city_id WHERE kvartali." + OFRM.MapLang + " LIKE ?", new String[] { text + "%" });
			while (c.moveToNext()) {
				Kvartal k = mdb.get_kvartal_cursor(c);
				Search_Row_Model m = new Search_Row_Model(k.name, k.city, k.id, R.drawable.kvartal_24, 0);
				// A district row keeps its city id in number, along with its coordinates, so
				// Choose can fill both the district and its city.
				m.number = k.city_id;
				m.lat = k.lat;
				m.lon = k.lon;
				results.add(m);
			}
			c.close();
		} else {
			// Steps 2 to 4 each give only the first match. Step 2 finds a street and step 3 a
			// place, both with * appended to the text. Step 4 looks up the address object of the
			// street already chosen and returns 0 when no street is set.
			long id = wp.step == 2 ? mdb.get_first_street_object(wp.city_id, wp.kvartal_id, text + "*")
					: wp.step == 3 ? mdb.get_first_poi_object(wp.city_id, wp.kvartal_id, text + "*")
					: wp.street.length() == 0 ? 0 : mdb.get_first_address_object(wp.city_id, wp.kvartal_id, wp.street);
			// An id of 0 or below gives no row. Step 4 turns the typed text into a house-number
			// position, and the other steps list the object at its first node.
			Search_Row_Model m = id <= 0 ? null : wp.step == 4 ? HouseNumber(id, text) : ObjectRow(id, wp.step == 2 ? R.drawable.street_24 : R.drawable.poi);
			if (m != null) results.add(m);
		}
		ArrayList<String> titles = new ArrayList<String>();
		// A row shows as "Title, Sub_Title", or as Title alone when Sub_Title is empty.
		for (Search_Row_Model m : results) titles.add(m.Sub_Title.length() > 0 ? m.Title + ", " + m.Sub_Title : m.Title);
		lv_Search_Results.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		// An empty result hides the list.
		lv_Search_Results.setVisibility(results.isEmpty() ? View.GONE : View.VISIBLE);
	}

	Search_Row_Model ObjectRow(long id, int icon) {
		// The row is placed at the object's first node, with its city's name as subtitle and its
		// coordinates narrowed to float.
		Map_Object mo = mdb.get_map_object(id);
		Search_Row_Model m = new Search_Row_Model(mo.name, mdb.get_city(mo.city_id).name, id, icon, 0);
		m.lat = (float) mo.lat[0];
		m.lon = (float) mo.lon[0];
		return m;
	}

	/** The place of a house number on its street, from the street's left and right number ranges. */
	Search_Row_Model HouseNumber(long street_id, String number) {
		ContentValues attr = mdb.get_object_attributes(street_id);
		Map_Object mo = mdb.get_map_object(street_id);
		try {
			// Text that is not a plain integer, such as "12A", throws here, is logged and yields
			// null, so no row is listed.
			int n = Integer.parseInt(number);
			// The left side is tried first, so a number inside both ranges is placed on the left.
			for (String side : new String[] { "l_adr", "r_adr" }) {
				// Each side holds "first-last", for example "1-29". A missing attribute or a
				// malformed range also ends in the catch.
				String[] range = attr.getAsString(side).split("-");
				int first = Integer.parseInt(range[0]), last = Integer.parseInt(range[1]);
				// The number must lie inside the range and have the same parity as first. With
				// "1-29", 14 is skipped and 15 accepted.
				if (n < first || n > last || (n - first) % 2 != 0) continue;
				// The fraction along the range: 15 in "1-29" gives 14/28 = 0.5. A one-number range
				// gives 0 instead of dividing by zero.
				float percent = last == first ? 0 : (float) (n - first) / (last - first);
				Search_Row_Model m = new Search_Row_Model(number, mo.name, street_id, R.drawable.street_24, 0);
				m.Percent = percent;
				// the point that far along the street's nodes
				float pos = percent * (mo.lat.length - 1);
				// With 5 nodes and percent 0.5, pos is 2.0, giving segment i = 2 at offset 0.
				// Percent 1.0 gives pos 4, clamped to i = 3 at offset 1, which is the last node.
				// With fewer than two nodes the index fails and the catch returns null.
				int i = Math.min((int) pos, mo.lat.length - 2);
				m.lat = (float) (mo.lat[i] + (mo.lat[i + 1] - mo.lat[i]) * (pos - i));
				m.lon = (float) (mo.lon[i] + (mo.lon[i + 1] - mo.lon[i]) * (pos - i));
				return m;
			}
		} catch (Exception e) {
			OFRM.Log_Exception(e);
		}
		// A number matching neither side, or any parse or lookup failure, gives null.
		return null;
	}

	/** Fills the row with the chosen result, keeps it in history and routes once start and finish are set. */
	void Choose(Search_Row_Model m) {
		Search_WayPoint wp = searching_row;
		// A history row for any step but places holds the whole waypoint, so every field is copied
		// from the history record that the row's ID names. Place history goes through the step
		// switch like a fresh result. Rows restored from history are not written to history again.
		if (results_from_history && wp.step != 3) {
			ContentValues h = cdb.get_history(m.ID);
			wp.Object_ID = h.getAsLong("object_id");
			wp.POI_ID = h.getAsLong("poi_id");
			wp.Percent = h.getAsFloat("percent");
			wp.lat = h.getAsFloat("lat");
			wp.lon = h.getAsFloat("lon");
			wp.city = h.getAsString("city");
			wp.city_id = h.getAsLong("city_id");
			wp.kvartal = h.getAsString("kvartal");
			wp.kvartal_id = h.getAsLong("kvartal_id");
			wp.street = h.getAsString("street");
			wp.street_id = h.getAsLong("street_id");
			wp.street_number = h.getAsString("street_number");
			wp.poi_name = h.getAsString("poi_name");
		} else {
			switch (wp.step) {
				// Choosing a country sets only the country and leaves the city and lower fields as
				// they were.
				case 0: wp.country_id = m.ID; wp.country = m.Title; break;
				case 1:
					// A new city or district clears the street, number, place and routed object. A
					// district also takes its city from the row's number and Sub_Title.
					wp.street = wp.street_number = wp.poi_name = wp.kvartal = "";
					wp.street_id = wp.POI_ID = wp.Object_ID = 0;
					wp.Percent = 0;
					if (m.Icon == R.drawable.kvartal_24) {
						wp.kvartal_id = m.ID;
						wp.kvartal = m.Title;
						wp.city_id = m.number;
						wp.city = m.Sub_Title;
					} else {
						wp.city_id = m.ID;
						wp.city = m.Title;
					}
					break;
				// A street becomes the routed object at its start (Percent 0), and any old house
				// number is dropped.
				case 2: wp.street_id = wp.Object_ID = m.ID; wp.street = m.Title; wp.street_number = ""; wp.Percent = 0; break;
				case 3: wp.POI_ID = wp.Object_ID = m.ID; wp.poi_name = m.Title; wp.Percent = 0; break;
				// A house number keeps the street as Object_ID and adds the position along it as
				// Percent.
				case 4: wp.street_number = m.Title; wp.Percent = m.Percent; break;
			}
			wp.lat = m.lat;
			wp.lon = m.lon;
			if (wp.step == 2 || wp.step == 3) {
				// the map object's own first node, not its float copy in the result row
				Map_Object mo = mdb.get_map_object(m.ID);
				wp.lat = mo.lat[0];
				wp.lon = mo.lon[0];
			}
			// Every step except country is stored in history, with 1 marking a place entry.
			if (wp.step > 0) cdb.add_History(wp, wp.step == 3 ? 1 : 0);
		}
		ShowRows();
		// Choosing a new city resets Object_ID to 0, so routing waits until a street or place is
		// chosen again for that row.
		if (wp_start.Object_ID > 0 && wp_finish.Object_ID > 0) BuildRoute();
	}

	/** Both rows whole again (a row left in the middle of its search too), the search box closed. */
	void ShowRows() {
		ShowRow(wp_start);
		ShowRow(wp_finish);
	}

	void ShowRow(Search_WayPoint wp) {
		ShowButton(wp.btn_Country, wp.country, R.string.m_search_country);
		// When a district is set, it is shown on the city button instead of the city.
		ShowButton(wp.btn_City, wp.kvartal != null && wp.kvartal.length() > 0 ? wp.kvartal : wp.city, R.string.m_search_city);
		ShowButton(wp.btn_Street, wp.street, R.string.m_search_street);
		ShowButton(wp.btn_Number, wp.street_number, R.string.m_search_street_number);
		ShowButton(wp.btn_WP_POI, wp.poi_name, R.string.m_search_btn_poi);
		// Each ShowRow also closes the search box, the translate button and the results, so
		// ShowRows always leaves the search view shut.
		et_Search.setVisibility(View.GONE);
		btn_Translate.setVisibility(View.GONE);
		lv_Search_Results.setVisibility(View.GONE);
		l_Search_Buttons.setVisibility(View.VISIBLE);
	}

	void ShowButton(Button b, String text, int hint) {
		// Null or empty text shows the hint string resource instead.
		if (text != null && text.length() > 0) b.setText(text);
		else b.setText(hint);
		b.setVisibility(View.VISIBLE);
	}

	/** The route from start to finish, as the map library finds it, into guidance. */
	void BuildRoute() {
		// The moving type preference (default "1") is passed to the native search. It also names
		// the preference "ma_<type>" that gives the routing method, so type "2" reads "ma_2".
		String moving_type = OFRM.prefs.getString("prefs_moving_type", "1");
		// Both object ids are passed, along with the start's longitude and then latitude as
		// floats. false, 0 and an empty array are passed as fixed arguments.
		int[] ids = GLMapView.native_find_route(false, (int) wp_start.Object_ID, (int) wp_finish.Object_ID, (float) wp_start.lon, (float) wp_start.lat, Integer.valueOf(moving_type), 0, new int[0]);
		Route route = new Route();
		route.routing_method = Integer.valueOf(OFRM.prefs.getString("ma_" + moving_type, "1"));
		for (Search_WayPoint wp : new Search_WayPoint[] { wp_start, wp_finish }) {
			// Coordinates are stored as integers scaled by OFRM.Multiplier, and Percent in
			// ten-thousandths, so 0.5 becomes 5000.
			WayPoint point = new WayPoint((int) wp.Object_ID, (int) Math.round(wp.lat * OFRM.Multiplier), (int) Math.round(wp.lon * OFRM.Multiplier), Math.round(wp.Percent * 10000));
			point.poi_id = wp.POI_ID;
			route.waypoints.add(point);
		}
		// The whole segment list found is attached to the first waypoint. LoadRoute gathers
		// segments from every waypoint in order.
		route.waypoints.get(0).route_segment = ids;
		LoadRoute(route);
		// The first maneuver, from segment 0 and path 0, is shown and spoken straight away.
		ShowTurn(nav_route.getPath(0, 0).direction);
	}

	/** The turn sign for each turn code of Navigation_Route. */
	static String TurnSign(int turn) {
		// Codes not listed here, such as 1, get the straight arrow. All three codes 301 to 303
		// share one roundabout sign.
		switch (turn) {
			case 0: return "nav_arrow_left_90";
			case 2: return "nav_arrow_right_90";
			case 3: return "arrow_midpoint";
			case 4: return "navigation_finish";
			case 101: return "nav_arrow_right_45";
			case 102: return "nav_arrow_right_135";
			case 201: return "nav_arrow_left_45";
			case 202: return "nav_arrow_left_135";
			case 301: case 302: case 303: return "nav_roundabout_exit_straight";
			case 401: case 402: return "nav_ramp_enter";
			case 403: return "arrow_up_right";
			case 404: return "arrow_up_left";
			case 501: return "uturn_left";
			case 502: return "uturn_right";
		}
		return "nav_arrow_straight";
	}

	/** Shows and speaks the maneuver at the end of the current path. */
	void ShowTurn(Navigation_Route.Direction d) {
		if (d == null) return;
		iv_turn_sign.setVisibility(View.VISIBLE);
		tv_turn_text.setVisibility(View.VISIBLE);
		// The sign bitmap is 120 by 120 with the short turn text on it. The full text goes to the
		// text view and to speech.
		iv_turn_sign.setImageBitmap(nav_ui.DrawTurnSign(TurnSign(d.turn), d.turn_text_short, 120, 120, 100, this));
		tv_turn_text.setText(d.turn_text);
		nav_ui.SayString(d.turn_text, 1);
	}

	@Override
	public void onLocationChanged(Location loc) {
		// With no route loaded, guidance only updates its idle values, and the map marker moves
		// using longitude, latitude, bearing and speed.
		if (nav_route.getLastWay() == null) {
			nav_route.CalcValuesNoNavigation(loc);
			GLMapView.native_set_position((float) loc.getLongitude(), (float) loc.getLatitude(), loc.getBearing(), loc.getSpeed());
		} else {
			// Apart from 8, the result is a set of flags: 2 for a new turn, 0x2000 for immediate
			// turn text, 16 and 32 to show or hide the junction view, 64 and 128 to load or hide
			// lanes, and 256 for an alarm.
			int res = nav_route.UpdatePosition(loc);
			if (res == 8) {
				// arrived: guidance ends and the route leaves the map
				GLMapView.native_clear_routes();
				nav_route.ClearVars();
				iv_turn_sign.setVisibility(View.GONE);
				tv_turn_text.setVisibility(View.GONE);
				return;
			}
			Navigation_Route.Path path = nav_route.getPath(nav_route._CurrentSegment - 1, nav_route._CurrentPath - 1);
			// A null path skips every flag and the speed sign for this fix.
			if (res > 0 && path != null) {
				// Several flags can arrive together, so each is tested on its own. For example, 66
				// (2 | 64) shows the turn and loads the lanes.
				if ((res & 2) == 2) ShowTurn(path.direction);
				if ((res & 0x2000) == 0x2000) nav_ui.SayString(nav_route.TurnImmediateText, 1);
				if ((res & 16) == 16) nav_ui.DrawJCV();
				if ((res & 32) == 32) nav_ui.HideJCV();
				if ((res & 64) == 64) laneassist.load_lanes_config(path.lane_assist);
				if ((res & 128) == 128) laneassist.hide();
				if ((res & 256) == 256) nav_ui.TellAlarm(nav_route.AlarmText);
				// _CurrentWay is clamped to the path's last way. Speed in m/s times 3.6, rounded,
				// gives km/h, so 13.9 m/s becomes 50.
				int limit = path.Ways.get(Math.min(nav_route._CurrentWay, path.Ways.size() - 1)).speed_limit;
				int speed = (int) Math.round(loc.getSpeed() * 3.6);
				// A limit of 0 or less means there is no limit, and the sign is hidden.
				iv_speed_limit.setVisibility(limit > 0 ? View.VISIBLE : View.GONE);
				if (limit > 0) {
					iv_speed_limit.setImageBitmap(nav_ui.DrawSpeedLimitSign(String.valueOf(limit), 80, 80, 60, this));
					// Going over the limit calls TellSpeed. At or below the limit,
					// nav_ui.speed_limit_beeped is cleared.
					if (speed > limit) nav_ui.TellSpeed(speed, limit);
					else nav_ui.speed_limit_beeped = false;
				}
			}
		}
		// This runs for every fix, with or without a route, except after the arrival return. The
		// scale line gets the map scale times a fifth of s_w.
		scaleline.change_scale_value(GLMapView.native_get_scale() * GLMapView.s_w / 5);
	}

	/**
	 * These three methods are required by LocationListener. Provider and status changes are
	 * ignored.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/** Shows the route on the map and loads it into guidance. */
	void LoadRoute(Route route) {
		// The segment ids of all waypoints are joined, in waypoint order, into one int array for
		// the native map.
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (WayPoint wp : route.waypoints)
			if (wp.route_segment != null) for (int id : wp.route_segment) ids.add(id);
		int[] route_ids = new int[ids.size()];
		for (int i = 0; i < route_ids.length; i++) route_ids[i] = ids.get(i);
		// Old routes are cleared before the new one is drawn and framed in the window.
		GLMapView.native_clear_routes();
		GLMapView.native_add_route(route_ids, 0, 0);
		GLMapView.native_fit_routes_in_window();
		// LoadRoute builds the first paths of a routed route, DoLoadRoute the rest
		if (nav_route.LoadRoute(route) == 1 && route_ids.length > 0 && route.routing_method != 0)
			nav_route.DoLoadRoute(route);
		// Stored whether or not guidance built it, so SaveRoute saves whatever was loaded last.
		current_route = route;
	}

	/**
	 * Item ids for the options menu, each mapped back to its action in onOptionsItemSelected. Menu
	 * order follows onCreateOptionsMenu, not these numbers: tracks (12) comes before About (10).
	 */
	static final int MENU_SAVE_ROUTE = 1, MENU_ROUTES = 2, MENU_ADD_POI = 3, MENU_POIS = 4, MENU_EXPORT = 5, MENU_IMPORT = 6,
			MENU_SETTINGS = 7, MENU_TRACK_SETTINGS = 8, MENU_LOGGING = 9, MENU_ABOUT = 10, MENU_FEATURES = 11, MENU_TRACKS = 12;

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
		menu.add(0, MENU_TRACKS, 0, R.string.menu_tracks);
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
			case MENU_TRACKS: ShowTracks(); return true;
			case MENU_ABOUT: OpenAbout(); return true;
			case MENU_FEATURES: ShowFeatures(); return true;
		}
		// Ids not handled here go to the Activity's default handling.
		return super.onOptionsItemSelected(item);
	}

	// saved routes, favourite places, GPX export and import
	void SaveRoute() {
		// No dialog opens while no route has been loaded.
		if (current_route.waypoints.isEmpty()) return;
		final EditText title = new EditText(this);
		title.setText(current_route.title);
		new AlertDialog.Builder(this).setTitle(R.string.route_title).setView(title)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The title is taken as typed, even if empty, before the route is saved
						// through Core_DB.
						current_route.title = title.getText().toString();
						cdb.save_Route(current_route);
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/** The saved routes; a chosen one is loaded into guidance, deleted or exported as GPX. */
	void ShowRoutes() {
		final Title_Description[] routes = cdb.get_Routes_Title_Description();
		String[] titles = new String[routes.length];
		for (int i = 0; i < routes.length; i++) titles[i] = routes[i].title;
		new AlertDialog.Builder(this).setTitle(R.string.menu_routes).setItems(titles, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int which) {
				// The action dialog captures only the id, and each action reloads the route from
				// Core_DB.
				final long id = routes[which].id;
				new AlertDialog.Builder(Main_UI.this).setTitle(routes[which].title).setItems(R.array.route_actions, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int action) {
						Route route = cdb.load_Route(id);
						// The action indexes follow R.array.route_actions. 0 loads into guidance a
						// route that has waypoints, 1 deletes it, and 2 writes route_<id>.gpx (for
						// example route_7.gpx) into OFRM.Path, logging any write error.
						if (action == 0 && !route.waypoints.isEmpty()) {
							LoadRoute(route);
							ShowTurn(nav_route.getPath(0, 0).direction);
						} else if (action == 1) {
							cdb.delete_route(id);
						} else if (action == 2) {
							try (FileWriter out = new FileWriter(new File(OFRM.Path, "route_" + id + ".gpx"))) {
								out.write(cdb.BuildGPXFromRoute(route));
							} catch (IOException e) {
								OFRM.Log_Exception(e);
							}
						}
					}
				}).show();
			}
		}).show();
	}

	/** A favourite place at the map centre. */
	void AddPOI() {
		float[] centre = GLMapView.native_get_center();
		POI poi = new POI();
		// Index 0 of the centre goes to LAT and index 1 to LON, the same order move_POI receives.
		poi.LAT = centre[0];
		poi.LON = centre[1];
		EditPOI(poi);
	}

	/** The dialog that names a place and sets its alert; it adds a new place or saves an edited one. */
	void EditPOI(final POI poi) {
		View form = getLayoutInflater().inflate(R.layout.poi_edit, null);
		final EditText name = (EditText) form.findViewById(R.id.poi_edit_name);
		final EditText description = (EditText) form.findViewById(R.id.poi_edit_desc);
		final CheckBox alert = (CheckBox) form.findViewById(R.id.poi_edit_alert);
		name.setText(poi.Name);
		description.setText(poi.Description);
		// Alert is an int flag. Any value above 0 ticks the box, and saving writes 1 or 0.
		alert.setChecked(poi.Alert > 0);
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.menu_pois).setView(form)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						poi.Name = name.getText().toString();
						poi.Description = description.getText().toString();
						poi.Alert = alert.isChecked() ? 1 : 0;
						// An id of 0 means the place is new and is added. Any other id saves over
						// the stored place.
						if (poi.id == 0) cdb.add_POI(poi);
						else cdb.edit_POI(poi.id, poi);
						// After each change the alerting places are redrawn, so the map follows
						// Core_DB.
						ShowAlertPOIs();
					}
				});
		// Move and Delete are offered only for a stored place. Move puts it at the current map
		// centre.
		if (poi.id > 0) {
			builder.setNeutralButton(R.string.poi_move, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					float[] centre = GLMapView.native_get_center();
					cdb.move_POI(poi.id, centre[0], centre[1]);
					ShowAlertPOIs();
				}
			}).setNegativeButton(R.string.poi_delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					cdb.delete_POI(poi.id);
					ShowAlertPOIs();
				}
			});
		}
		builder.show();
	}

	/** The favourite places; a tap opens one for editing. */
	void ShowPOIs() {
		final POI[] pois = cdb.get_POIs(-1);
		// These arrays run parallel to pois, and every row gets the same poi icon, so a tapped
		// index opens the matching place.
		String[] names = new String[pois.length], descriptions = new String[pois.length];
		Integer[] types = new Integer[pois.length];
		Boolean[] alerts = new Boolean[pois.length];
		for (int i = 0; i < pois.length; i++) {
			names[i] = pois[i].Name;
			descriptions[i] = pois[i].Description;
			types[i] = R.drawable.poi;
			alerts[i] = pois[i].Alert > 0;
		}
		new AlertDialog.Builder(this).setTitle(R.string.menu_pois)
				.setAdapter(new Favorite_POI_Adapter(this, names, descriptions, types, alerts), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						EditPOI(pois[which]);
					}
				}).show();
	}

	/** The places that alert are shown on the map. */
	void ShowAlertPOIs() {
		// The map's user places are rebuilt from scratch on each call, with longitude passed
		// before latitude.
		GLMapView.native_clear_userPOI(-1);
		for (POI poi : cdb.get_Alert_POIs())
			GLMapView.native_add_userPOI(poi.Type, (float) poi.LON, (float) poi.LAT, poi.Name, poi.Description);
	}

	void ExportGPX() {
		try {
			// Writes all data to priravio.gpx in OFRM.Path. A failure is only logged.
			cdb.export_all_data_to_GPX(new File(OFRM.Path, "priravio.gpx"));
		} catch (IOException e) {
			OFRM.Log_Exception(e);
		}
	}

	/** Replaces the app's data with the copy of core.db put in OFRM.Path as core_import.db. */
	void ImportData() {
		cdb.Import_DB(OFRM.Path + "/core_import.db");
		// The imported data can hold other places, so the alerting places on the map are redrawn.
		ShowAlertPOIs();
	}

	// settings, track settings, track logging and About
	void OpenSettings() {
		startActivity(new Intent(this, M_Settings.class));
	}

	void OpenTrackSettings() {
		startActivity(new Intent(this, T_Settings.class));
	}

	/** The track GPS_Logger writes into (the last one logged once logging stops), in track_db. */
	static Core_DB track_db;
	/**
	 * 0 means no track has been made yet, and updateCurrentTrack then does nothing.
	 */
	static long current_track = 0;
	static boolean logging = false;
	static Location last_fix;

	void ToggleLogging() {
		Intent logger = new Intent(this, GPS_Logger.class);
		if (!logging) {
			// Fixes from GPS_Logger are written through track_db, so it points at this screen's
			// Core_DB before the service starts.
			track_db = cdb;
			// A new track takes the chosen colour and thickness, which default to "#FF0000" and 3.
			current_track = cdb.add_Track(Color.parseColor(OFRM.prefs.getString("track_color", "#FF0000")),
					Integer.valueOf(OFRM.prefs.getString("track_thickness", "3")));
			// Clearing last_fix means the new track's length starts counting from its second
			// point.
			last_fix = null;
			updateCurrentTrack();
			startService(logger);
		} else {
			stopService(logger);
		}
		// The flag flips after either branch. Stopping leaves current_track set, so
		// updateCurrentTrack still applies to the last track logged.
		logging = !logging;
	}

	/** A fix from GPS_Logger: a point of the current track, whose length grows by the step from the last fix. */
	public static void process_track_logging(Location loc) {
		track_db.add_Track_Point_Location(current_track, loc);
		if (last_fix != null) {
			ContentValues values = new ContentValues();
			// The length grows by the straight-line step from the last fix: a 120 m track with a
			// 15 m step becomes 135 m. The first fix only adds a point.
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
		// The map shows or hides the track to match the stored flag.
		if (visible) GLMapView.native_enable_track((int) current_track);
		else GLMapView.native_disable_track((int) current_track);
	}

	/** The saved tracks with their lengths; a chosen one is shown or hidden, deleted or exported as GPX. */
	void ShowTracks() {
		final Title_Description[] tracks = cdb.get_Tracks_Title_Description();
		String[] titles = new String[tracks.length];
		// Each item shows the title with its description on a second line.
		for (int i = 0; i < tracks.length; i++) titles[i] = tracks[i].title + "\n" + tracks[i].description;
		new AlertDialog.Builder(this).setTitle(R.string.menu_tracks).setItems(titles, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int which) {
				final long id = tracks[which].id;
				new AlertDialog.Builder(Main_UI.this).setTitle(tracks[which].title).setItems(R.array.track_actions, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int action) {
						if (action == 0) {
							// Visibility is flipped in Core_DB first and then read back to decide
							// whether to show and frame the track or hide it.
							cdb.swap_Track_Visibility(id);
							if (cdb.get_Track(id).visible) {
								GLMapView.native_enable_track((int) id);
								GLMapView.native_fit_track_in_window((int) id);
							} else GLMapView.native_disable_track((int) id);
						} else if (action == 1) {
							// The track leaves the map before its data is deleted.
							GLMapView.native_disable_track((int) id);
							cdb.delete_track(id);
						} else if (action == 2) {
							try {
								// Writes track_<id>.gpx into OFRM.Path. A failure is only logged.
								cdb.write_GPX_track_file(id, new File(OFRM.Path, "track_" + id + ".gpx"));
							} catch (IOException e) {
								OFRM.Log_Exception(e);
							}
						}
					}
				}).show();
			}
		}).show();
	}

	void OpenAbout() {
		startActivity(new Intent(this, About.class));
	}

	// features and purchases
	ListView lv_Bundles, lv_Features;

	/** The bundles, then the features (the base map left out), each with its price and state; a tap buys it. */
	void ShowFeatures() {
		// each row as OFRM's purchase state has it: bought, and switched on while it works
		for (int i = 0; i < OFRM.iapp.skuList.size(); i++) {
			// skuList shares its indexes with OFRM.Purchased and OFRM.Features, so list entry i
			// takes state i.
			OFRM.iapp.skuList.get(i).purchased = OFRM.Purchased[i];
			OFRM.iapp.skuList.get(i).enabled = OFRM.Features[i];
		}
		for (int i = 0; i < OFRM.iapp.bundList.size(); i++)
			OFRM.iapp.bundList.get(i).purchased = OFRM.iapp.bundList.get(i).enabled = OFRM.Bundle_Purchased[i];
		lv_Bundles = new ListView(this);
		lv_Bundles.setAdapter(new InApp_Items_Adapter(this, OFRM.iapp.bundList.toArray(new InApp_Items[0])));
		lv_Features = new ListView(this);
		// Feature rows start at index 1 of skuList.
		lv_Features.setAdapter(new Domain_Items_Adapter(this, OFRM.iapp.skuList.subList(1, OFRM.iapp.skuList.size()).toArray(new InApp_Items[0])));
		AdapterView.OnItemClickListener buy = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Both lists share this listener. The tapped row's own InApp_Items supplies the
				// skuId to buy.
				OFRM.iapp.PurchaseItem(((InApp_Items) parent.getItemAtPosition(position)).skuId);
			}
		};
		lv_Bundles.setOnItemClickListener(buy);
		lv_Features.setOnItemClickListener(buy);
		LinearLayout l = new LinearLayout(this);
		l.setOrientation(LinearLayout.VERTICAL);
		l.addView(lv_Bundles);
		// The feature list takes the remaining height (weight 1) below the bundles.
		l.addView(lv_Features, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		new AlertDialog.Builder(this).setTitle(R.string.menu_features).setView(l).setPositiveButton(R.string.ok, null).show();
	}

	/** Back while the search box shows returns to the rows. */
	@Override
	public void onBackPressed() {
		if (et_Search.getVisibility() == View.VISIBLE) ShowRows();
		else super.onBackPressed();
	}

	/**
	 * Stops GPS updates to this activity and closes the purchase manager before the Activity's own
	 * teardown.
	 */
	@Override
	protected void onDestroy() {
		((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
		OFRM.iapp.Done();
		super.onDestroy();
	}
}
