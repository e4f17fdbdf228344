/*
 * Exercises Core_DB and Map_DB under Robolectric after Phone runs a first launch against its
 * server and reaches Main_UI. setUp takes both databases from that activity, so every test starts
 * from the map data that launch fetched. routesPoisAndTracksAreKept checks that routes, POIs and
 * tracks survive a save and reload. dictionaryAndHistory checks the translation fallback and that
 * a repeated history entry is kept once. mapLookups checks lookups by id and by name, their error
 * results, and attaching and detaching a feature file.
 */
package com.priravio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.priravio.classes.Core_DB;
import com.priravio.classes.Map_DB;
import com.priravio.classes.POI;
import com.priravio.classes.Route;
import com.priravio.classes.Routing_Method;
import com.priravio.classes.Search_WayPoint;
import com.priravio.classes.WayPoint;
import com.priravio.host.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Core_DB and Map_DB as Main_UI creates them, on the map the first launch downloaded. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataLayerTest {
	Main_UI main;
	Core_DB cdb;
	Map_DB mdb;

	@Before
	public void setUp() throws Exception {
		// Called before firstLaunch, so the launch fetches its map from Phone's server.
		Phone.useServer();
		main = (Main_UI) Phone.firstLaunch(null);
		cdb = main.cdb;
		// mdb is a static field of Main_UI, while cdb belongs to the activity instance.
		mdb = Main_UI.mdb;
	}

	@Test
	public void routesPoisAndTracksAreKept() {
		Route r = new Route();
		r.title = "to work";
		// Coordinates are degrees times OFRM.Multiplier, so 426966000 is 42.6966 degrees.
		WayPoint start = new WayPoint(101, 426966000, 233213000);
		start.route_segment = new int[] { 101, 102 };
		r.waypoints.add(start);
		r.waypoints.add(new WayPoint(103, 426945000, 233308000));
		// save_Route returns the new row id, which load_Route takes and which the first entry of
		// get_Routes_Title_Description is expected to carry.
		long id = cdb.save_Route(r);
		Route back = cdb.load_Route(id);
		assertEquals("to work", back.title);
		assertEquals(2, back.waypoints.size());
		assertArrayEquals(new int[] { 101, 102 }, back.waypoints.get(0).route_segment);
		assertEquals(103, back.waypoints.get(1).object_id);
		assertEquals(id, cdb.get_Routes_Title_Description()[0].id);

		POI p = new POI();
		p.Name = "home";
		// The same POI object is added twice, and each add_POI call gets its own id, so the two
		// rows are separate records.
		long first = cdb.add_POI(p);
		p.Name = "office";
		long second = cdb.add_POI(p);
		p.Name = "new office";
		// edit_POI changes only the second row; the first keeps its own name.
		cdb.edit_POI(second, p);
		assertEquals(second, cdb.get_POI(second).id);
		assertEquals("new office", cdb.get_POI(second).Name);
		assertEquals("home", cdb.get_POI(first).Name);
		cdb.delete_POI(first);
		// After deletion, get_POI returns an object with id 0 rather than null.
		assertEquals(0, cdb.get_POI(first).id);

		long track = cdb.add_Track(0xFF0000, 3);
		cdb.add_Track_Point(42.6966f, 23.3213f, 550, track, 5, 10, 90);
		cdb.add_Track_Point(42.6930f, 23.3204f, 560, track, 5, 10, 90);
		assertEquals(2, cdb.get_Track_Points((int) track).length);
		// Points come back in insertion order. The stored float is compared with a 1e-4 tolerance.
		assertEquals(42.6930, cdb.get_Track_Points((int) track)[1].lat, 1e-4);
		String gpx = cdb.get_GPX_track(track);
		// The GPX text is passed as the assertion message, so a failure shows it.
		assertTrue(gpx, gpx.contains("42.693") && gpx.contains("</gpx>"));
	}

	@Test
	public void dictionaryAndHistory() {
		assertEquals("хотел", cdb.get_Translation("hotel", "en", "bg"));
		assertEquals("улица", cdb.get_Translation("street", "en", "bg"));
		// A word with no dictionary entry comes back unchanged.
		assertEquals("nowhere", cdb.get_Translation("nowhere", "en", "bg"));

		Search_WayPoint wp = new Search_WayPoint(main, 0);
		wp.city_id = 1;
		wp.city = "Sofia";
		wp.street_id = 101;
		wp.street = "Vitosha Boulevard";
		wp.street_number = "";
		wp.Object_ID = 101;
		cdb.add_History(wp, 0);
		// Adding the same waypoint twice must still leave a single history entry.
		cdb.add_History(wp, 0);
		assertEquals(1, cdb.get_History(wp).size());
		assertEquals("Vitosha Boulevard", cdb.get_History(wp).get(0).Title);
		cdb.clear_history();
		assertEquals(0, cdb.get_History(wp).size());
	}

	@Test
	public void mapLookups() {
		// The same name gives object 101 with 1 as first argument but 0, meaning no match, with 2.
		assertEquals(101, mdb.get_first_street_object(1, 0, "Vitosha"));
		assertEquals(0, mdb.get_first_street_object(2, 0, "Vitosha"));
		assertEquals(105, mdb.get_first_poi_object(1, 0, "Tavern"));
		assertEquals("Sofia", mdb.get_city(1).name);
		assertEquals("Vitosha Boulevard", mdb.get_map_object(101).name);
		// get_object_category returns column values read by name; type 4's emergency column holds
		// 0.
		assertEquals(Integer.valueOf(0), mdb.get_object_category(4).getAsInteger(Map_DB.f_OBJECT_TYPES_CATEGORIES_IS_EMERGENCY));
		assertEquals(2, mdb.get_moving_methods().length);
		Routing_Method[] rm = mdb.get_routing_methods(1);
		// Method 0 takes its name from the app's string resources, not from the map data.
		assertEquals(0, rm[0].id);
		assertEquals(main.getString(R.string.ui_straight_line), rm[0].name);
		assertEquals(3, rm.length);

		// error paths: an empty search, a missing and an invalid object id
		assertEquals(0, mdb.get_first_street_object(1, 0, ""));
		// A missing id yields an empty object with id 0, while id 0 itself yields null.
		assertEquals(0, mdb.get_map_object(999999).id);
		assertNull(mdb.get_map_object(0));

		// a feature file attached under its alias is detached by that alias
		mdb.attach_db(System.getProperty("server.files") + "/speed.sqlite3", "speed");
		mdb.detach_db("speed");
		// After the detach, database_list must hold one row, the main database alone.
		Cursor c = mdb.rawQuery("PRAGMA database_list", null);
		assertEquals(1, c.getCount());
		c.close();
	}
}
