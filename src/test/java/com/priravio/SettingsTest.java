/*
 * Drives the settings screens the way a user would and checks that the choices hold. Each test
 * starts from a first launch against the local MapServer. Preferences are clicked through the
 * settings list and then the dialog each one opens. The tests check that the choices survive an
 * app restart and a cold launch, that a gated option asks for a purchase, and that About lists
 * versions. TrackLoggingTest reuses the static helpers openSettings, pref and tap. tearDown must
 * reset OFRM's statics because they outlive each test.
 */
package com.priravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.priravio.classes.ComposeTurnText;
import com.priravio.host.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** M_Settings opened from Main_UI's menu, as a user changes it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	/**
	 * The Main_UI that setUp reaches; settingsAreKeptAfterTheRestart swaps it for the Main_UI each
	 * restart opens.
	 */
	Main_UI main;

	@Before
	public void setUp() throws Exception {
		// Called before firstLaunch because it writes server_names, so the download during launch
		// goes to the MapServer started there.
		Phone.useServer();
		// A null prefix saves no screenshots; firstLaunch returns whatever screen follows the
		// download, so this cast fails unless the app reached Main_UI.
		main = (Main_UI) Phone.firstLaunch(null);
	}

	@After
	public void tearDown() {
		// the app's statics outlive a test: back to a first launch's settings
		OFRM.UILang = "en";
		OFRM.MapLang = "en";
		OFRM.metric_system = true;
		// Undoes the flag gatedOptionNeedsAPurchase sets, so later tests see the option as not
		// bought.
		OFRM.Features[12] = false;
	}

	static PreferenceActivity openSettings(Main_UI main) throws Exception {
		// The menu click only records the settings intent; next runs the main looper, builds that
		// activity and gives up with null after 5 s.
		shadowOf(main).clickMenuItem(Main_UI.MENU_SETTINGS);
		return (PreferenceActivity) Phone.next(5000);
	}

	static Preference pref(PreferenceActivity a, String key) {
		// The preferences sit in a PreferenceFragment in the activity's content view;
		// findPreference gives null for a key not on that screen.
		return ((PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
	}

	/** Taps the preference in the list; for a list preference, then the item-th choice of its dialog. */
	static void tap(PreferenceActivity a, String key, int item) throws Exception {
		// Going through onItemClick runs the preference's own click handling, such as purchase
		// checks and dialogs, instead of setting a value directly.
		PreferenceScreen screen = ((PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen();
		ListAdapter list = screen.getRootAdapter();
		// The key's adapter position is searched because category rows shift positions; an unknown
		// key taps nothing.
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItem(i) instanceof Preference && key.equals(((Preference) list.getItem(i)).getKey())) {
				screen.onItemClick(null, null, i, 0);
				break;
			}
		}
		// Pass -1 for preferences that open no list dialog, such as checkboxes or custom dialogs,
		// which leaves any dialog for the caller.
		if (item >= 0) {
			AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(choices).clickOnItem(item);
			// the preference posts the dialog's dismiss to its window, which the sandbox never attaches
			choices.dismiss();
		}
		// Runs work the click posted, such as storing the value or starting Splash, before the
		// caller checks anything.
		Phone.idle(50);
	}

	@Test
	public void settingsAreKeptAfterTheRestart() throws Exception {
		PreferenceActivity s = openSettings(main);
		// Choices go by index, so these taps depend on entry order; the later reads show index 1
		// of each language list is "bg".
		tap(s, "prefs_vis_map_lang", 1);
		tap(s, "prefs_vis_metric", 1);
		tap(s, "prefs_moving_type", 1);
		// Checked before tapping so that index 1 of ma_2 is known to be this entry.
		assertEquals("Най-кратък", ((ListPreference) pref(s, "ma_2")).getEntries()[1]);
		tap(s, "ma_2", 1);

		// the roads of the moving type: the first one's routing box turned off in the map DB
		tap(s, "routing_advanced_settings", -1);
		// With -1 the custom roads dialog stays open; it is a plain Dialog, so getLatestDialog is
		// used rather than the AlertDialog one.
		Dialog roads = ShadowDialog.getLatestDialog();
		assertEquals("Пешеходец", ((TextView) roads.findViewById(R.id.tv_mm_settings_row_name)).getText().toString());
		LinearLayout rows = (LinearLayout) roads.findViewById(R.id.ll_mm_settings_holder);
		// The three rows belong to the moving type just chosen; row 0's box is read back below as
		// mm_id 2, attribute_id 1.
		assertEquals(3, rows.getChildCount());
		((CheckBox) rows.getChildAt(0).findViewById(R.id.cb_mm_settings_row_routing)).performClick();
		roads.findViewById(R.id.btn_mm_settings_done).performClick();

		// a new UI language restarts the app at Splash
		tap(s, "prefs_vis_ui_lang", 1);
		// The first next must be Splash and the second BaseFiles_Download; the 60 s wait gives
		// that download time to reach Main_UI.
		assertTrue(Phone.next(5000) instanceof Splash);
		assertTrue(Phone.next(5000) instanceof BaseFiles_Download);
		main = (Main_UI) Phone.next(60000);
		assertEquals("Настройки", main.getString(R.string.menu_settings));
		assertEquals("София", Main_UI.mdb.get_city(1).name);
		// Feet in the turn text show that the units choice tapped before the restart still holds.
		assertEquals("Завийте наляво след 320 фута", new ComposeTurnText(main).DoComposeTurnText(0, 100, "", 0, 0));
		Cursor c = Main_UI.mdb.rawQuery("select routing from mm_routing where mm_id = 2 and attribute_id = 1", null);
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		c.close();

		s = openSettings(main);
		assertEquals("Настройки", s.getTitle().toString());
		// The values are stored ones, not indexes: tapping index 1 stored "2" for
		// prefs_moving_type and ma_2, and "1" for prefs_vis_metric.
		assertEquals("bg", ((ListPreference) pref(s, "prefs_vis_ui_lang")).getValue());
		assertEquals("bg", ((ListPreference) pref(s, "prefs_vis_map_lang")).getValue());
		assertEquals("1", ((ListPreference) pref(s, "prefs_vis_metric")).getValue());
		assertEquals("2", ((ListPreference) pref(s, "prefs_moving_type")).getValue());
		assertEquals("2", ((ListPreference) pref(s, "ma_2")).getValue());

		// a cold launch: a new process starts in English until the app loads its preferences
		OFRM app = (OFRM) main.getApplication();
		// Setting English and rerunning onCreate mimics a new process; Bulgarian on Main_UI
		// afterwards shows the saved language is loaded again.
		app.set_ui_locale("en");
		app.onCreate();
		// launch starts the launcher activity again; the first next takes the screen that follows
		// it, and the second waits for Main_UI.
		Phone.launch();
		Phone.next(5000);
		main = (Main_UI) Phone.next(60000);
		assertEquals("Настройки", main.getString(R.string.menu_settings));
	}

	@Test
	public void gatedOptionNeedsAPurchase() throws Exception {
		PreferenceActivity s = openSettings(main);
		// With the feature not bought, the tap shows a purchase dialog naming the feature and
		// leaves the box unchecked.
		tap(s, "prefs_vis_show_jcv_3d", -1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s.getString(R.string.ft_purchase_required), shadowOf(d).getTitle().toString());
		assertTrue(shadowOf(d).getMessage().toString().contains("Junction views"));
		assertFalse(((CheckBoxPreference) pref(s, "prefs_vis_show_jcv_3d")).isChecked());

		// bought (by the test's own call): the option turns on
		OFRM.Features[12] = true;
		tap(s, "prefs_vis_show_jcv_3d", -1);
		assertTrue(((CheckBoxPreference) pref(s, "prefs_vis_show_jcv_3d")).isChecked());
	}

	@Test
	public void aboutShowsTheVersions() throws Exception {
		// About opens as its own activity, fetched with next like settings.
		shadowOf(main).clickMenuItem(Main_UI.MENU_ABOUT);
		Activity about = Phone.next(5000);
		TextView version = (TextView) about.findViewById(R.id.about_version);
		assertEquals("PriraVio: 1.56", version.getText().toString());
		// Clicking the version opens a list dialog whose adapter items are the shown strings; only
		// the first is checked.
		version.performClick();
		AlertDialog versions = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("20261201: Base map", ((ListView) shadowOf(versions).getView()).getAdapter().getItem(0));
	}
}
