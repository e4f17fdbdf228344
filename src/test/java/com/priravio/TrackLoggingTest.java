package com.priravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;

import com.priravio.classes.Core_DB;
import com.priravio.classes.GNSS_Status;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

	/** Starts logging from Main_UI's menu and feeds the logger the fixes, each a {lat, lon}. */
	static ServiceController<GPS_Logger> startLogging(Main_UI main, double[]... fixes) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(main).clickMenuItem(Main_UI.MENU_LOGGING);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GPS_Logger.class.getName(), started.getComponent().getClassName());
		// The menu only asks for the service; Robolectric does not run it, so it is built from
		// that intent. The arguments are flags 0 and startId 1.
		ServiceController<GPS_Logger> logger = Robolectric.buildService(GPS_Logger.class, started).create().startCommand(0, 1);
		// Each fix() call moves the clock 2 s, so every fix is later than the one before it.
		for (double[] f : fixes) shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(f[0], f[1]));
		Phone.idle(50);
		return logger;
	}

	static long logTrack(Main_UI main, double[]... fixes) throws Exception {
		ServiceController<GPS_Logger> logger = startLogging(main, fixes);
		// A second click on the same menu item stops logging. Robolectric does not destroy a
		// service built by hand, so destroy() is called.
		shadowOf(main).clickMenuItem(Main_UI.MENU_LOGGING);
		logger.destroy();
		// Holds the id of the track just logged.
		return Main_UI.current_track;
	}

	/** Picks the item-th entry of the latest list dialog; returns the entries. */
	static CharSequence[] pick(int item) {
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(list).getItems();
		// With -1 the entries are only read, and no item is clicked.
		if (item >= 0) shadowOf(list).clickOnItem(item);
		return items;
	}

	@Test
	public void loggingRecordsFixesIntoATrackThatTrackSettingsRecolour() throws Exception {
		Phone.useServer();
		Main_UI main = (Main_UI) Phone.firstLaunch(null);
		Application app = RuntimeEnvironment.getApplication();
		LocationManager lm = app.getSystemService(LocationManager.class);
		ServiceController<GPS_Logger> logger = startLogging(main, new double[] { 42.6966, 23.3213 }, new double[] { 42.6950, 23.3210 }, new double[] { 42.6930, 23.3204 });

		Core_DB cdb = main.cdb;
		long id = Main_UI.current_track;
		assertEquals(3, cdb.get_Track_Points((int) id).length);
		Track t = cdb.get_Track(id);
		assertEquals(Color.RED, t.color);
		assertTrue(t.visible);
		// About 180 m + 228 m. 0.0016° and 0.0020° of latitude are 178 m and 222 m, plus the small
		// longitude steps at about 81.8 km per degree.
		assertEquals(405, t.meters, 10);

		// the logger's notification starts the logger when tapped
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.string.local_service_started);
		// The notification's id is the resource id R.string.local_service_started.
		assertEquals(GPS_Logger.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// each satellite's signal is its antenna C/N0
		GnssStatus.Builder sats = new GnssStatus.Builder();
		// 31.5 is the cn0DbHz argument. 40 and 120 are elevation and azimuth.
		sats.addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 31.5f, 40, 120, true, true, true, false, 0, false, 0);
		shadowOf(lm).simulateGnssStatus(sats.build());
		Phone.idle(50);
		assertEquals(31.5f, ((GNSS_Status) main.gps_status).sat_signal.get(0), 0.01);

		// T_Settings: a blue, thinner track
		shadowOf(main).clickMenuItem(Main_UI.MENU_TRACK_SETTINGS);
		PreferenceActivity ts = (PreferenceActivity) Phone.next(5000);
		// Choice 1 of track_color is blue. Choice 0 of track_thickness is 1.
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

	@Test
	public void savedTracksAreListedShownOrHiddenDeletedAndExported() throws Exception {
		Phone.useServer();
		Main_UI main = (Main_UI) Phone.firstLaunch(null);
		long first = logTrack(main, new double[] { 42.6966, 23.3213 }, new double[] { 42.6930, 23.3204 });
		long second = logTrack(main, new double[] { 42.6895, 23.3195 }, new double[] { 42.6901, 23.3240 });
		// A third track with no fixes. After a restart it is dropped.
		logTrack(main);

		// the list, with each track's length; the first one hidden
		shadowOf(main).clickMenuItem(Main_UI.MENU_TRACKS);
		// The first pick selects a track. The second pick takes an action: 0 toggles visibility, 1
		// deletes, 2 exports.
		CharSequence[] tracks = pick(0);
		assertEquals(3, tracks.length);
		// The two fixes are 0.0036° of latitude and 0.0009° of longitude apart: about 400 m and 74
		// m, so about 407 m.
		assertTrue(tracks[0].toString(), tracks[0].toString().endsWith("Visible. Length: 406.66m"));
		pick(0);
		assertFalse(main.cdb.get_Track(first).visible);

		// the second deleted, the first exported: its points are the fixes
		shadowOf(main).clickMenuItem(Main_UI.MENU_TRACKS);
		pick(1);
		pick(1);
		shadowOf(main).clickMenuItem(Main_UI.MENU_TRACKS);
		assertEquals(2, pick(0).length);
		pick(2);
		assertEquals(0, main.cdb.get_Track_Points((int) second).length);
		String gpx = new String(Files.readAllBytes(new File(OFRM.Path, "track_" + first + ".gpx").toPath()), StandardCharsets.UTF_8);
		// Only prefixes are matched, so "42.693" also accepts "42.6930".
		assertTrue(gpx, gpx.contains("<trkpt lat=\"42.6966") && gpx.contains("<trkpt lat=\"42.693"));

		// after a restart the track with no fix is gone
		Phone.launch();
		Phone.next(5000);
		main = (Main_UI) Phone.next(60000);
		shadowOf(main).clickMenuItem(Main_UI.MENU_TRACKS);
		assertEquals(1, pick(-1).length);
	}
}
