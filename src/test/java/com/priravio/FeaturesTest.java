package com.priravio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.priravio.host.Phone;
import com.priravio.inapp.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** The features list, purchases through the billing stand-in, and the features they enable. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeaturesTest {
	static final String CAMS = "bg_police_cam_sub";	// feature 6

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

	@Test
	public void storedPurchasesCountOfflineWhileValid() throws Exception {
		Phone.firstLaunch(null);
		String now = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
		OFRM.save_purch(CAMS, now);
		OFRM.save_purch("bg_topo_map_sub_20lv", "01-01-2020 00:00:00");
		OFRM.save_purch("bg_city_bundle_20lv", now);
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Phone.launch();
		Phone.next(5000);
		assertTrue(Phone.next(60000) instanceof Main_UI);

		assertTrue(OFRM.Features[6]);
		assertFalse(OFRM.Features[2]);
		assertTrue(OFRM.Features_Expired[2]);
		for (int f : new int[] { 1, 7, 8, 10, 12, 13 }) assertTrue("feature " + f, OFRM.Features[f]);
		for (int f : new int[] { 3, 4, 5, 9, 11, 14 }) assertFalse("feature " + f, OFRM.Features[f]);
	}
}
