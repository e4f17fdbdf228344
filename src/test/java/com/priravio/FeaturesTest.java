/*
 * Drives Main_UI's features screen under Robolectric against Phone's server, then checks the
 * static OFRM state that purchases set. The first test follows one feature from listed and unpaid,
 * through a canceled and then a successful purchase, to its file being downloaded and attached as
 * speed. It then checks that the file is reused on a relaunch and fetched again when cut short.
 * The second test stores purchase dates in preferences, launches with no network, and checks which
 * features and bundles count as bought, expired or off. tearDown resets the statics between tests.
 */
package com.priravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.priravio.host.Phone;
import com.priravio.inapp.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/** The features list, purchases through the billing stand-in, and the features they enable. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeaturesTest {
	/**
	 * List positions are one less than feature indexes, so clicks use 5 while OFRM.Features is
	 * read at 6.
	 */
	static final String CAMS = "bg_police_cam_sub";	// feature 6, row 5 of the features list

	@Before
	public void setUp() throws Exception {
		Phone.useServer();
	}

	@After
	public void tearDown() {
		// the purchase state is kept in statics, which outlive a test
		Arrays.fill(OFRM.Features, false);
		Arrays.fill(OFRM.Bundles, false);
		Arrays.fill(OFRM.Bundle_Purchased, false);
		IabHelper.markBought();
	}

	static boolean speedAttached() {
		// Column 1 of database_list is each database's alias, so this looks for one attached as
		// speed.
		Cursor c = Main_UI.mdb.rawQuery("PRAGMA database_list", null);
		boolean found = false;
		while (c.moveToNext()) found |= c.getString(1).equals("speed");
		c.close();
		return found;
	}

	static void waitSpeedAttached() throws Exception {
		// Attachment completes after the purchase returns, so this polls up to 100 times, with
		// Phone.idle(100) between checks, before asserting.
		for (int i = 0; i < 100 && !speedAttached(); i++) Phone.idle(100);
		assertTrue(speedAttached());
	}

	@Test
	public void featuresListedAndABoughtFeatureDownloadedAndAttached() throws Exception {
		Main_UI main = (Main_UI) Phone.firstLaunch(null);
		// Opening the features menu fills lv_Bundles and lv_Features.
		shadowOf(main).clickMenuItem(Main_UI.MENU_FEATURES);
		assertEquals(3, main.lv_Bundles.getAdapter().getCount());
		// 14 rows against OFRM's 15 feature flags: rows cover indexes 1 to 14, as the row-to-index
		// offset shows.
		assertEquals(14, main.lv_Features.getAdapter().getCount());
		View bundle = main.lv_Bundles.getAdapter().getView(0, null, main.lv_Bundles);
		assertEquals("50 BGN", ((TextView) bundle.findViewById(R.id.inapp_price)).getText().toString());
		View cams = main.lv_Features.getAdapter().getView(5, null, main.lv_Features);
		assertEquals("10 BGN", ((TextView) cams.findViewById(R.id.inapp_price)).getText().toString());
		assertFalse(((Switch) cams.findViewById(R.id.inapp_switch)).isChecked());

		// the store stand-in cancels the purchase: unpaid and gated
		main.lv_Features.performItemClick(cams, 5, 5);
		assertTrue(OFRM.purchase_canceled);
		assertFalse(OFRM.Features[6]);
		assertEquals(-1, OFRM.is_purch(CAMS));

		// bought: the gate opens, its file comes from the server and joins the map's queries
		IabHelper.markBought(CAMS);
		main.lv_Features.performItemClick(cams, 5, 5);
		assertTrue(OFRM.Features[6]);
		assertEquals(1, OFRM.is_purch(CAMS));
		waitSpeedAttached();
		// The download asks the server for the file's version and then prepares its key.
		assertTrue(Phone.server.commandLog().containsAll(Arrays.asList("getfeaturefileversion", "prepare_feature_db_key")));
		// Object 9001 is read through Map_DB, which shows that queries now reach the attached
		// file.
		assertEquals("Speed camera Patriarh Evtimiy", Main_UI.mdb.get_map_object(9001).name);
		// The row view is built again, since the old one was made before the purchase.
		cams = main.lv_Features.getAdapter().getView(5, null, main.lv_Features);
		assertTrue(((Switch) cams.findViewById(R.id.inapp_switch)).isChecked());

		// a later launch attaches the file it has, without downloading it again
		int prepared = Collections.frequency(Phone.server.commandLog(), "prepare_feature_db_key");
		Phone.launch();
		Phone.next(5000);
		// The second next call must reach Main_UI for the relaunch to count.
		assertTrue(Phone.next(60000) instanceof Main_UI);
		waitSpeedAttached();
		assertEquals(prepared, Collections.frequency(Phone.server.commandLog(), "prepare_feature_db_key"));

		// a file cut short is fetched again, though its version is current
		try (RandomAccessFile f = new RandomAccessFile(new File(OFRM.Path, "speed.sqlite3"), "rw")) {
			// Cutting the file to 100 bytes leaves its version current but its size wrong.
			f.setLength(100);
		}
		// CheckAndDownloadFeature returns 1 here, after asking for a new key and fetching the
		// whole file again.
		assertEquals(1, (int) OFRM.iapp.CheckAndDownloadFeature(OFRM.DefaultDomain, CAMS, "speed.sqlite3"));
		assertEquals(prepared + 1, Collections.frequency(Phone.server.commandLog(), "prepare_feature_db_key"));
		assertTrue(OFRM.FileSize("speed.sqlite3") > 4096);
	}

	@Test
	public void storedPurchasesCountOfflineWhileValid() throws Exception {
		Phone.firstLaunch(null);
		// Dates use is_purch's dd-MM-yyyy HH:mm:ss format. now stays valid for a year, while
		// 01-01-2020 plus one year has passed, so that feature counts as expired.
		String now = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
		OFRM.save_purch(CAMS, now);
		OFRM.save_purch("bg_topo_map_sub_20lv", "01-01-2020 00:00:00");
		OFRM.save_purch("bg_city_bundle_20lv", now);
		// With no active network, the launch can only use the stored purchases.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Phone.launch();
		Phone.next(5000);
		Main_UI main = (Main_UI) Phone.next(60000);

		assertTrue(OFRM.Features[6]);
		assertFalse(OFRM.Features[2]);
		assertTrue(OFRM.Features_Expired[2]);
		// Apart from CAMS and the expired date, only the city bundle is stored, so it alone turns
		// these features on.
		for (int f : new int[] { 1, 7, 8, 10, 12, 13 }) assertTrue("feature " + f, OFRM.Features[f]);
		for (int f : new int[] { 3, 4, 5, 9, 11, 14 }) assertFalse("feature " + f, OFRM.Features[f]);

		// the list shows them bought and on; a row recycled from a bought one shows its own state
		shadowOf(main).clickMenuItem(Main_UI.MENU_FEATURES);
		View cams = main.lv_Features.getAdapter().getView(5, null, main.lv_Features);
		assertTrue(((Switch) cams.findViewById(R.id.inapp_switch)).isChecked());
		// A bought feature hides its price.
		assertEquals(View.GONE, cams.findViewById(R.id.inapp_price).getVisibility());
		// Passing the CAMS row as the recycled view checks that the adapter sets each row's switch
		// afresh rather than keeping the old row's state.
		View streetNames = main.lv_Features.getAdapter().getView(3, cams, main.lv_Features);
		assertFalse(((Switch) streetNames.findViewById(R.id.inapp_switch)).isChecked());
		// Row 1 is expected to be the city bundle stored above, so its switch shows checked.
		View city = main.lv_Bundles.getAdapter().getView(1, null, main.lv_Bundles);
		assertTrue(((Switch) city.findViewById(R.id.inapp_switch)).isChecked());
	}
}
