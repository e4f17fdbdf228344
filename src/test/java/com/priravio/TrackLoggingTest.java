package com.priravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;

import com.priravio.classes.Core_DB;
import com.priravio.classes.Track;
import com.priravio.host.Phone;
import com.priravio.services.GPS_Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** Track logging started from Main_UI's menu, fed with simulated fixes, and the track's look changed in T_Settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackLoggingTest {

	/** A fix two seconds after the last one (the logger asks for one a second at most). */
	static Location fix(double lat, double lon) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	@Test
	public void loggingRecordsFixesIntoATrackThatTrackSettingsRecolour() throws Exception {
		Phone.useServer();
		Main_UI main = (Main_UI) Phone.firstLaunch(null);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

		shadowOf(main).clickMenuItem(Main_UI.MENU_LOGGING);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GPS_Logger.class.getName(), started.getComponent().getClassName());
		ServiceController<GPS_Logger> logger = Robolectric.buildService(GPS_Logger.class, started).create().startCommand(0, 1);

		LocationManager lm = app.getSystemService(LocationManager.class);
		shadowOf(lm).simulateLocation(fix(42.6966, 23.3213));
		shadowOf(lm).simulateLocation(fix(42.6950, 23.3210));
		shadowOf(lm).simulateLocation(fix(42.6930, 23.3204));
		Phone.idle(50);

		Core_DB cdb = main.cdb;
		long id = Main_UI.current_track;
		assertEquals(3, cdb.get_Track_Points((int) id).length);
		Track t = cdb.get_Track(id);
		assertEquals(Color.RED, t.color);
		assertTrue(t.visible);
		assertEquals(405, t.meters, 10);

		// T_Settings: a blue, thinner track
		shadowOf(main).clickMenuItem(Main_UI.MENU_TRACK_SETTINGS);
		PreferenceActivity ts = (PreferenceActivity) Phone.next(5000);
		SettingsTest.tap(ts, "track_color", 1);
		SettingsTest.tap(ts, "track_thickness", 0);
		t = cdb.get_Track(id);
		assertEquals(Color.BLUE, t.color);
		assertEquals(1, t.thickness);

		// logging stopped: the service goes, and later fixes are not recorded
		shadowOf(main).clickMenuItem(Main_UI.MENU_LOGGING);
		assertEquals(GPS_Logger.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		logger.destroy();
		shadowOf(lm).simulateLocation(fix(42.6920, 23.3200));
		Phone.idle(50);
		assertEquals(3, cdb.get_Track_Points((int) id).length);
	}
}
