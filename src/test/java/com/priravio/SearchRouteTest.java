package com.priravio;

import static org.junit.Assert.assertEquals;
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
		return main.lv_Search_Results.getVisibility() == View.VISIBLE ? main.lv_Search_Results.getCount() : 0;
	}

	void choose(int position) {
		main.lv_Search_Results.performItemClick(null, position, 0);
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
		assertEquals(0.25f, start.Percent, 1e-3);
		assertEquals(1, type(finish.btn_City, "Sredets"));
		choose(0);
		assertEquals(1, finish.city_id);
		assertEquals(1, type(finish.btn_WP_POI, "Tav"));
		choose(0);
		assertEquals(105, finish.POI_ID);

		// an empty text lists the places chosen before, newest first
		assertEquals(5, type(finish.btn_Street, ""));
		choose(2);
		assertEquals(101, finish.Object_ID);
		assertEquals("12", finish.street_number);
		assertEquals("Sofia", finish.btn_City.getText().toString());

		// both ends set: the route is built and its first maneuver shown and spoken
		assertTrue(main.tv_turn_text.getText().toString().startsWith("Arrival in "));
		assertEquals(main.tv_turn_text.getText().toString(), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

		// the search text is translated from the UI language to the map's
		OFRM.MapLang = "bg";
		try {
			type(start.btn_City, "hotel");
			main.btn_Translate.performClick();
			assertEquals("хотел", main.et_Search.getText().toString());
		} finally {
			OFRM.MapLang = "en";
		}
	}

	@Test
	public void guidanceFollowsFixes() throws Exception {
		Search_WayPoint start = main.wp_start, finish = main.wp_finish;
		type(start.btn_City, "Sof");
		choose(0);
		type(start.btn_Street, "Vit");
		choose(0);
		type(finish.btn_City, "Sof");
		choose(0);
		type(finish.btn_Street, "Patr");
		choose(0);
		String arrival = main.tv_turn_text.getText().toString();
		assertTrue(arrival, arrival.startsWith("Arrival in "));

		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.clearLastSpokenText();
		LocationManager lm = (LocationManager) main.getSystemService(Main_UI.LOCATION_SERVICE);
		double[][] fixes = { { 42.6966, 23.3213 }, { 42.6948, 23.32085 }, { 42.6930, 23.3204 }, { 42.6912, 23.31995 }, { 42.6895, 23.3195 }, { 42.6898, 23.3217 } };
		for (double[] f : fixes) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
			Location loc = new Location(LocationManager.GPS_PROVIDER);
			loc.setLatitude(f[0]);
			loc.setLongitude(f[1]);
			loc.setSpeed(13);
			loc.setBearing(180);
			loc.setAccuracy(5);
			loc.setTime(System.currentTimeMillis());
			loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(loc);
		}
		assertTrue(main.nav_route._CurrentWay > 0);
		assertEquals(arrival, tts.getLastSpokenText());
	}
}
