/*
 * Robolectric tests of the guidance engine that Main_UI builds after a first launch against the
 * test server. load() hands a three-waypoint route to Main_UI.LoadRoute and returns the screen's
 * own nav_route. attribute() writes extra rows straight into the downloaded map so AddDirection
 * and canDoTurn read signs and restrictions. Other tests build segments way by way and call
 * private steps by reflection, and they check turn-band arithmetic, turn signs, speech, junction
 * views and sunrise times. Static OFRM settings changed by a test are put back in finally blocks
 * so later tests see the defaults.
 */
package com.priravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.widget.ImageView;

import com.priravio.classes.Navigation_Route;
import com.priravio.classes.Navigation_UI;
import com.priravio.classes.Route;
import com.priravio.classes.SunriseSunsetTime;
import com.priravio.classes.WayPoint;
import com.priravio.host.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/** The guidance engine as Main_UI creates it: maneuvers, their texts, turn signs and speech. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuidanceTest {
	/**
	 * A fresh main screen per test; its nav_route and nav_ui are the objects under test.
	 */
	Main_UI main;

	@Before
	public void setUp() throws Exception {
		Phone.useServer();
		main = (Main_UI) Phone.firstLaunch(null);
	}

	/** Vitosha Boulevard to a stop on Patriarh Evtimiy Boulevard, then on to Graf Ignatiev Street. */
	Navigation_Route load() {
		Route r = new Route();
		r.routing_method = 1;
		// This is the same point as 42.6966, 23.3213 in the AddWay calls below, so WayPoint takes
		// degrees times 10^7 as integers.
		WayPoint start = new WayPoint(101, 426966000, 233213000);
		// route_segment lists the way ids travelled towards the next waypoint: 101 then 102, and
		// the via point continues 102 into 103.
		start.route_segment = new int[] { 101, 102 };
		WayPoint via = new WayPoint(102, 426906000, 233280000);
		via.route_segment = new int[] { 102, 103 };
		r.waypoints.add(start);
		r.waypoints.add(via);
		r.waypoints.add(new WayPoint(103, 426945000, 233308000));
		main.LoadRoute(r);
		// Returns the object the screen itself uses, so the checks see what Main_UI would show.
		return main.nav_route;
	}

	@Test
	public void maneuversNameTheTurnAndDistanceInBothUnits() {
		Navigation_Route nr = load();
		// One segment per leg between the three waypoints.
		assertEquals(2, nr.Segments.size());
		Navigation_Route.Direction mid = nr.getPath(0, 0).direction;
		Navigation_Route.Direction end = nr.getPath(1, 0).direction;
		// The expected texts show turn code 3 is the midpoint maneuver and 4 is arrival.
		assertEquals(3, mid.turn);
		assertEquals("Midpoint in 1500 metres", mid.turn_text);
		assertEquals(4, end.turn);
		assertTrue(end.turn_text, end.turn_text.startsWith("Arrival in "));

		// Reloading with imperial units reformats the same leg in feet; finally restores metric so
		// later tests are unaffected.
		OFRM.metric_system = false;
		try {
			assertEquals("Midpoint in 4940 feet", load().getPath(0, 0).direction.turn_text);
		} finally {
			OFRM.metric_system = true;
		}
	}

	@Test
	public void turnBandsRepeatAFullTurnAway() {
		Navigation_Route nr = main.nav_route;
		// The argument 5 − 350 = −345 crosses north; the test expects it to fall in the same band
		// as 15, a full turn away.
		assertEquals(1, nr.calc_next_street_turn_mandatory(5 - 350));
		assertEquals(1, nr.calc_next_street_turn_roundabout(350 - 5));
		// 80 − 360 = −280 and 360 − 80 = 280 are expected in different bands (2 and 0), as −80 and
		// 80 would be.
		assertEquals(2, nr.calc_next_street_turn_roundabout(80 - 360));
		assertEquals(0, nr.calc_next_street_turn_roundabout(360 - 80));
	}

	@Test
	public void legsOnOneWayOrOnNoObject() {
		Navigation_Route nr = main.nav_route;
		Route r = new Route();
		r.routing_method = 1;
		WayPoint start = new WayPoint(101, 426966000, 233213000);
		start.route_segment = new int[] { 101 };
		r.waypoints.add(start);
		// Both waypoints lie on way 101, so the route is that single way.
		r.waypoints.add(new WayPoint(101, 426895000, 233195000));
		main.LoadRoute(r);
		assertEquals(101, nr.getLastWay().id);

		// From here nr.LoadRoute is called directly: object 0 with no segment is expected to
		// return 1, and a segment beginning with object 0 to return -1.
		start.object_id = 0;
		start.route_segment = new int[0];
		assertEquals(1, nr.LoadRoute(r));
		start.route_segment = new int[] { 0, 102 };
		assertEquals(-1, nr.LoadRoute(r));
	}

	/** Gives a way of the downloaded map one more attribute. */
	void attribute(int way, String name, String value) {
		// Rowids are 100 + way, so way 102 gets 202; each way can take only one attribute per
		// test, because a second call would reuse the same rowids.
		int n = 100 + way;
		// Writes into the map file Main_UI already downloaded, then closes it before the engine
		// reads the new rows.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(OFRM.Path, "bg.sqlite3").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("INSERT INTO attribute_types (rowid, type_name) VALUES (" + n + ", ?)", new Object[] { name });
		db.execSQL("INSERT INTO attribute_values (rowid, value) VALUES (" + n + ", ?)", new Object[] { value });
		db.execSQL("INSERT INTO attributes (rowid, attribute_type_id, attribute_value_id) VALUES (" + n + ", " + n + ", " + n + ")");
		db.execSQL("INSERT INTO object_attributes (object_id, attribute_id) VALUES (" + way + ", " + n + ")");
		db.close();
	}

	@Test
	public void roadSignsAndRestrictionsFromTheMap() {
		Navigation_Route nr = load();
		// The labels come back upper-cased and in order, with the leading T dropped, across both
		// comma and semicolon separators.
		attribute(102, "rd_signs", "TSofia,Plovdiv;Pernik");
		attribute(103, "rd_signs", "E80");
		// The test expects this restriction on way 101 to forbid the turn into 102 while still
		// allowing the turn into 103.
		attribute(101, "rstr", "I1021,103");
		nr.AddDirection(1, 101, 102, -1, 1, 100, 0, "");
		assertEquals(Arrays.asList("SOFIA", "PLOVDIV", "PERNIK"), nr.getPath(1, 0).direction.sign_labels);
		nr.AddDirection(1, 102, 103, -1, 1, 100, 0, "");
		assertEquals(0, nr.getPath(1, 0).direction.sign_labels.size());
		assertFalse(nr.canDoTurn(101, 102));
		assertTrue(nr.canDoTurn(101, 103));
	}

	/** Vitosha, a midpoint, Patriarh Evtimiy, then Graf Ignatiev in two pieces, built way by way. */
	@Test
	public void laterSegmentsAreSearchedFromTheirFirstPath() throws Exception {
		Navigation_Route nr = main.nav_route;
		// Empties the route first; each AddWay goes to the path most recently added, so the calls
		// must come in this order.
		nr.ClearVars();
		nr.AddNewSegment();
		nr.AddNewPath(0);
		nr.AddWay(42.6966, 23.3213, 42.6895, 23.3195, "", 50, 101, 102);
		// Only the first path of segment 0 gets a direction: a midpoint (3) at 800 m.
		nr.AddDirection(3, 0, 0, -1, 0, 800, 0, "");
		nr.AddNewPath(0);
		nr.AddWay(42.6895, 23.3195, 42.6906, 23.3280, "", 50, 102, 103);
		nr.AddNewSegment();
		// Segment 1 holds one path of two ways, both object 103.
		nr.AddNewPath(1);
		nr.AddWay(42.6906, 23.3280, 42.6925, 23.3294, "", 50, 103, 103);
		nr.AddWay(42.6925, 23.3294, 42.6945, 23.3308, "", 50, 103, 103);

		// the next path has no direction yet: its Bulgarian speech waits
		OFRM.UILang = "bg";
		try {
			// The chained assignment sets both cursors to 1 before the private end-of-path step
			// runs through reflection.
			nr._CurrentSegment = nr._CurrentPath = 1;
			Method end = Navigation_Route.class.getDeclaredMethod("process_end_of_path");
			end.setAccessible(true);
			end.invoke(nr);
			// Since the next path has no direction, TurnText keeps the first path's text.
			assertEquals(nr.getPath(0, 0).direction.turn_text, nr.TurnText);
		} finally {
			OFRM.UILang = "en";
		}

		nr._CurrentPath = 2;
		for (String name : new String[] { "FindObjIDInRoute", "FindObjIDInRouteLockRoute" }) {
			Method find = Navigation_Route.class.getDeclaredMethod(name, int.class);
			find.setAccessible(true);
			// With the path cursor at 2, both private lookups must still find object 103 in a
			// later segment.
			assertTrue(name, (Boolean) find.invoke(nr, 103));
		}
		nr.out_of_route = true;
		// This fix lies halfway along the last way (42.6925→42.6945, 23.3294→23.3308), hence way
		// index 1.
		Location fix = new Location("gps");
		fix.setLatitude(42.6935);
		fix.setLongitude(23.3301);
		nr.UpdatePosition(fix);
		assertEquals(2, nr._CurrentSegment);
		assertEquals(1, nr._CurrentWay);
	}

	@Test
	public void turnSignAndSpeech() throws Exception {
		Navigation_UI ui = main.nav_ui;
		Bitmap sign = ui.DrawTurnSign("nav_arrow_left_90", "Left", 200, 200, 100, main);
		assertEquals(200, sign.getWidth());

		// English speech goes through Android TextToSpeech and is read back from Robolectric's
		// shadow.
		ui.SayString("Turn left in 300 metres", 1);
		assertEquals("Turn left in 300 metres", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

		// Bulgarian is rendered by TTSbg into a WAV file
		OFRM.UILang = "bg";
		try {
			// Init runs again after the language switch so the Bulgarian voice is used.
			ui.Init();
			ui.SayString("Завийте наляво", 1);
			File wav = new File(OFRM.Path, "voice.wav");
			// The test polls up to 100 times at 20 ms, about 2 s, for the file to appear.
			for (int i = 0; i < 100 && !wav.exists(); i++) Thread.sleep(20);
			byte[] head = new byte[4];
			try (FileInputStream in = new FileInputStream(wav)) {
				in.read(head);
			}
			// A WAV file starts with the ASCII bytes RIFF.
			assertEquals("RIFF", new String(head, "US-ASCII"));

			// each phrase is rendered from its own text, not from the one spoken last
			ui.RenderBGVoiceToFile("Пристигане след осемстотин метра", "long.wav");
			ui.RenderBGVoiceToFile("Наляво", "short.wav");
			assertTrue(new File(OFRM.Path, "long.wav").length() > new File(OFRM.Path, "short.wav").length());
		} finally {
			OFRM.UILang = "en";
		}

		String[] letters = new String[8];
		// Bearings 10, 55 … 325 each sit 10° past a multiple of 45 and are expected to give the
		// eight letters in order.
		for (int i = 0; i < 8; i++) letters[i] = ui.getBearingInLetters(i * 45 + 10);
		assertEquals("N NE E SE S SW W NW", String.join(" ", letters));
		assertEquals("NE", ui.getBearingInLetters(60));
	}

	@Test
	public void junctionViewDrawsItsSvgAndSkipsOneThatDoesNotParse() throws Exception {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(OFRM.Path, "jcv.sqlite3"), null);
		// Row 1 holds a valid 40×30 SVG with one rectangle; row 2 holds a truncated tag that
		// cannot parse.
		db.execSQL("CREATE TABLE jcv(svg TEXT, bg BLOB, l BLOB, r BLOB)");
		db.execSQL("INSERT INTO jcv(svg) VALUES (?)", new Object[] { "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"30\"><rect width=\"40\" height=\"30\"/></svg>" });
		db.execSQL("INSERT INTO jcv(svg) VALUES ('<svg')");
		db.close();
		Navigation_UI ui = main.nav_ui;
		ui.prepare_jcv("2", false, false);
		// After the broken row the preparing flag must be cleared again.
		assertFalse(Navigation_UI.jcv_preparing);

		// no arrow or sign groups to take out: the SVG is drawn as it is
		ui.prepare_jcv("1", false, false);
		ui.DrawSVG();
		Bitmap view = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.navviewmainjcv)).getDrawable()).getBitmap();
		// An SVG rect without a fill is black, and it covers the whole image, so any sampled pixel
		// is black.
		assertEquals(Color.BLACK, view.getPixel(view.getWidth() / 2, view.getHeight() / 4));
	}

	@Test
	public void sunriseAndSunsetInSofia() {
		Date midsummer = new Date(1782000000000L); // 2026-06-21 UTC
		SunriseSunsetTime ss = new SunriseSunsetTime(42.6977, 23.3219, midsummer, 0);
		SimpleDateFormat utc = new SimpleDateFormat("HH:mm");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		String rise = utc.format(ss.getSunrise()), set = utc.format(ss.getSunset());
		// Zero-padded HH:mm strings compare correctly as text; each window is 14 minutes wide.
		assertTrue(rise, rise.compareTo("02:42") >= 0 && rise.compareTo("02:56") <= 0);
		assertTrue(set, set.compareTo("18:07") >= 0 && set.compareTo("18:21") <= 0);
	}
}
