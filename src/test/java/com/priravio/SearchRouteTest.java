package com.priravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;

import com.priravio.classes.Search_WayPoint;
import com.priravio.host.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;

/** Jobs 2 and 3 on Main_UI: search a place step by step, route from start to finish, guidance as fixes arrive. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchRouteTest {
	Main_UI main;

	@Before
	public void setUp() throws Exception {
		Phone.useServer();
		main = (Main_UI) Phone.firstLaunch(null);
	}

	/** Taps the row's button, types the text and returns how many results the screen lists. */
	int type(Button step, String text) {
		step.performClick();
		main.et_Search.setText(text);
		// A hidden list counts as no results, even if it still holds rows.
		return main.lv_Search_Results.getVisibility() == View.VISIBLE ? main.lv_Search_Results.getCount() : 0;
	}

	void choose(int position) {
		// There is no view and the id is 0, so the handler gets only the position.
		main.lv_Search_Results.performItemClick(null, position, 0);
	}

	void pick(Button step, String text) {
		type(step, text);
		choose(0);
	}

	@Test
	public void searchEachStepAndRoute() throws Exception {
		Search_WayPoint start = main.wp_start, finish = main.wp_finish;
		assertEquals(1, type(start.btn_City, "Sof"));
		choose(0);
		assertEquals("Sofia", start.btn_City.getText().toString());
		assertEquals(0, type(start.btn_Street, "Nowhere"));
		assertEquals(1, type(start.btn_Street, "Vit"));
		choose(0);
		assertEquals(101, start.Object_ID);
		assertEquals(1, type(start.btn_Number, "12"));
		choose(0);
		assertEquals("12", start.street_number);
		// Number 12 places the point a quarter of the way along the street.
		assertEquals(0.25f, start.Percent, 1e-3);
		assertEquals(1, type(finish.btn_City, "Sredets"));
		choose(0);
		// "Sredets" finds the same city as Sofia, id 1.
		assertEquals(1, finish.city_id);
		assertEquals(1, type(finish.btn_WP_POI, "Tav"));
		choose(0);
		assertEquals(105, finish.POI_ID);

		// an empty text lists the places chosen before, newest first
		assertEquals(5, type(finish.btn_Street, ""));
		// The list is newest first. Position 2 is the number 12 pick, which also brings back
		// Vitosha and Sofia.
		choose(2);
		assertEquals(101, finish.Object_ID);
		assertEquals("12", finish.street_number);
		assertEquals("Sofia", finish.btn_City.getText().toString());

		// both ends set: the route is built and its first maneuver shown and spoken
		assertTrue(main.tv_turn_text.getText().toString().startsWith("Arrival in "));
		// The text shown and the text spoken must be the same.
		assertEquals(main.tv_turn_text.getText().toString(), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

		// the search text is translated from the UI language (Spanish: the dictionary's sp) to the map's
		OFRM.MapLang = "bg";
		OFRM.UILang = "es";
		try {
			type(start.btn_City, "hotel");
			main.btn_Translate.performClick();
			assertEquals("хотел", main.et_Search.getText().toString());
		} finally {
			// UILang and MapLang are static and are reset even if the test fails.
			OFRM.MapLang = OFRM.UILang = "en";
		}
	}

	/** Each row keeps its own search and values; Back leaves a search; history holds each pick once. */
	@Test
	public void rowsKeepTheirOwnValues() throws Exception {
		Search_WayPoint start = main.wp_start, finish = main.wp_finish;
		// a number with no street lists nothing; Back returns to the rows, not out of the app
		assertEquals(0, type(start.btn_Number, "12"));
		main.onBackPressed();
		assertFalse(main.isFinishing());
		assertEquals(View.GONE, main.et_Search.getVisibility());
		assertEquals(View.VISIBLE, start.btn_Number.getVisibility());
		assertEquals(0, type(start.btn_Country, "Xyz"));
		main.onBackPressed();
		assertEquals(View.VISIBLE, main.l_Search_Buttons.getVisibility());

		// the finish row's search after the start row's fruitless one fills the finish row
		assertEquals(0, type(start.btn_Street, "Nowhere"));
		// The start row's fruitless street search must not capture the finish row's pick.
		assertEquals(1, type(finish.btn_City, "Plo"));
		choose(0);
		assertEquals("Plovdiv", finish.btn_City.getText().toString());
		assertEquals(2, finish.city_id);
		assertEquals(View.VISIBLE, start.btn_Street.getVisibility());

		// a new city drops the street, number and object chosen under the old one
		pick(start.btn_Country, "Bul");
		pick(start.btn_City, "Sof");
		pick(start.btn_Street, "Vit");
		pick(start.btn_Number, "12");
		// Picking the same city again still clears what was chosen under it.
		pick(start.btn_City, "Sof");
		assertEquals("", start.street);
		assertEquals("", start.street_number);
		assertEquals(0, start.Object_ID);
		assertEquals(0f, start.Percent, 0);
		assertEquals(main.getString(R.string.m_search_street), start.btn_Street.getText().toString());

		// history: no blank row for the country, one row for Plovdiv, one for Sofia, street, number
		assertEquals(4, type(start.btn_City, ""));

		// a place picked from history fills the row as one picked from the search
		main.onBackPressed();
		pick(start.btn_WP_POI, "Tav");
		// The place picked a moment ago is the one history row.
		assertEquals(1, type(start.btn_WP_POI, ""));
		choose(0);
		assertEquals(105, start.POI_ID);
		assertEquals(105, start.Object_ID);
		assertEquals("Old House Tavern", start.poi_name);
		// The row's lat is in degrees, not in the millionths WayPoint uses.
		assertEquals(42.694, start.lat, 1e-9);
	}

	@Test
	public void guidanceFollowsFixes() throws Exception {
		Search_WayPoint start = main.wp_start, finish = main.wp_finish;
		pick(start.btn_City, "Sof");
		pick(start.btn_Street, "Vit");
		pick(finish.btn_City, "Sof");
		pick(finish.btn_Street, "Patr");
		pick(finish.btn_Number, "20");
		// the route starts at the street's own first node: all of Vitosha, then Patriarh Evtimiy to number 20
		String arrival = main.tv_turn_text.getText().toString();
		assertTrue(arrival, arrival.startsWith("Arrival in "));
		// Keeping only the digits turns "Arrival in 1234 metres" into 1234. Any other digit in the
		// text would distort the number.
		assertTrue(arrival, Integer.parseInt(arrival.replaceAll("\\D", "")) > 1000);

		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// Cleared so the check after the fixes sees only speech they caused.
		tts.clearLastSpokenText();
		LocationManager lm = (LocationManager) main.getSystemService(Main_UI.LOCATION_SERVICE);
		// The fixes step south from 42.6966, 23.3213 to 42.6895, 23.3195, then turn east.
		double[][] fixes = { { 42.6966, 23.3213 }, { 42.6948, 23.32085 }, { 42.6930, 23.3204 }, { 42.6912, 23.31995 }, { 42.6895, 23.3195 }, { 42.6898, 23.3217 } };
		for (double[] f : fixes) fix(lm, f[0], f[1]);
		assertTrue(main.nav_route._CurrentWay > 0);
		assertTrue(tts.getLastSpokenText(), tts.getLastSpokenText().startsWith("Arrival in "));

		// at the finish guidance ends: no route, no sign, no text
		fix(lm, 42.69025, 23.3252);
		assertEquals(null, main.nav_route.getLastWay());
		assertEquals(View.GONE, main.tv_turn_text.getVisibility());
		assertEquals(View.GONE, main.iv_turn_sign.getVisibility());

		// both ends on one street: one way from number 3 to number 15
		pick(start.btn_City, "Plo");
		pick(start.btn_Street, "Ivan");
		pick(start.btn_Number, "3");
		pick(finish.btn_City, "Plo");
		pick(finish.btn_Street, "Ivan");
		pick(finish.btn_Number, "15");
		assertEquals(View.VISIBLE, main.tv_turn_text.getVisibility());
		arrival = main.tv_turn_text.getText().toString();
		// Number 3 to number 15 on one street must still be more than 500 m.
		assertTrue(arrival, Integer.parseInt(arrival.replaceAll("\\D", "")) > 500);
	}

	void fix(LocationManager lm, double lat, double lon) {
		// Advancing the clock 15 s before each fix runs timed work and spaces the fixes apart.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		// 13 m/s is about 47 km/h. Bearing 180 is due south, like the first fixes. Accuracy is 5
		// m.
		loc.setSpeed(13);
		loc.setBearing(180);
		loc.setAccuracy(5);
		loc.setTime(System.currentTimeMillis());
		// Taken from the clock that idleFor advances, so the fix is current when delivered.
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(loc);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
