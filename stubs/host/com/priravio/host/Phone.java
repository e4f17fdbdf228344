/*
 * Stand-in for the phone: under Robolectric it starts the map server's stand-in, points the app's
 * server setting (server_names) at it, launches the app as a phone's launcher does, follows each
 * screen the app opens, and saves a PNG of each screen under target/screens/.
 * Used by the host launcher (PhoneHost) and by the tests.
 */
package com.priravio.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priravio.R;
import com.priravio.server.MapServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public class Phone {
	public static MapServer server;
	public static int port;
	/** The row of First_Run's language list the user taps (0 English, 1 Bulgarian). */
	public static int language = 0;

	/** Starts the server stand-in once and points the app's server setting at it. */
	public static void useServer() throws Exception {
		if (server == null) {
			server = new MapServer(new File(System.getProperty("server.files")));
			port = server.start();
		}
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("server_names", "localhost:" + port).commit();
	}

	/**
	 * Starts the launcher activity of the app, as a phone's launcher does. The phone has voices for
	 * the languages TextToSpeech speaks, plays any sound file, its GPS is on and its user allows location.
	 */
	public static Activity launch() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		for (Locale l : new Locale[] { Locale.US, Locale.FRENCH, Locale.GERMAN, new Locale("es", "ES"), Locale.ITALIAN, new Locale("tr", "TR") })
			ShadowTextToSpeech.addLanguageAvailability(l);
		return start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(
				RuntimeEnvironment.getApplication().getPackageName()));
	}

	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Splash -> First_Run (the row given by language) -> ShowLicenses (both licences accepted, first
	 * storage); returns the screen the app opens next. With a prefix, each screen is saved as PREFIX_NN_name.
	 */
	public static Activity acceptLicences(String shots) throws Exception {
		Activity a = launch();
		shot(a, shots, "01_splash");
		a = next(5000);
		shot(a, shots, "02_language");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(language);
		a = next(5000);
		shot(a, shots, "03_app_licence");
		a.findViewById(R.id.AcceptButton).performClick();
		shot(a, shots, "04_map_licence");
		a.findViewById(R.id.AcceptButton).performClick();
		AlertDialog storage = ShadowAlertDialog.getLatestAlertDialog();
		if (storage != null && storage.isShowing()) {
			shot(a, shots, "05_storage");
			shadowOf(storage).clickOnItem(0);
		}
		return next(5000);
	}

	/** The first launch up to the screen after the map download (Main_UI when all went well). */
	public static Activity firstLaunch(String shots) throws Exception {
		Activity a = acceptLicences(shots);
		shot(a, shots, "06_download");
		a = next(60000);
		shot(a, shots, "07_main");
		return a;
	}

	static void shot(Activity a, String prefix, String name) throws Exception {
		if (prefix != null && a != null) screenshot(a, prefix + name);
	}

	/** Runs the main looper until the app starts another screen, and starts it; null after the timeout. */
	public static Activity next(long timeout_ms) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout_ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (i != null) return start(i);
			Thread.sleep(20);
		}
		return null;
	}

	/** Runs the main looper for the given time, so that work posted from other threads is done. */
	public static void idle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** Saves the activity's window, and the dialog on top of it, as target/screens/NAME.png and prints their texts. */
	public static void screenshot(Activity a, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		save(a.getWindow().getDecorView(), name);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) save(d.getWindow().getDecorView(), name + "_dialog");
	}

	static void save(View v, String name) throws Exception {
		int w = 480, h = 800;
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder texts = new StringBuilder();
		texts(v, texts);
		System.out.println("[" + name + "]" + texts);
	}

	static void texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(" | ").append(((TextView) v).getText());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		}
	}
}
