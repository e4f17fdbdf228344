/*
 * Robolectric tests that drive first launch through the Phone host against its test server and
 * check which activities open. The first test follows a Bulgarian first launch to Main_UI, then
 * relaunches twice and counts "prepare_key" entries in the server's command log. The other two
 * tests decline the licences, and accept them while pointed at a server that does not answer.
 * Phone and OFRM settings are static, so tearDown puts the language fields back after each test.
 */
package com.priravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.priravio.classes.ComposeTurnText;
import com.priravio.host.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstLaunchTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test so each launch talks to the host's test server, whose command log
		// the first test reads.
		Phone.useServer();
	}

	@After
	public void tearDown() {
		// These are static, so without this reset the Bulgarian setting of one test would carry
		// into the tests after it.
		Phone.language = 0;
		OFRM.UILang = "en";
	}

	@Test
	public void firstLaunchDownloadsTheMapAndOpensMainUI() throws Exception {
		// in Bulgarian: the guidance texts too
		Phone.language = 1;
		// The cast asserts that first launch ends on the main screen.
		Main_UI main = (Main_UI) Phone.firstLaunch(null);
		// With language 1 the composed turn text is expected in Bulgarian, so the setting reaches
		// guidance texts as well as the UI.
		assertEquals("Пристигане след 100 метра", new ComposeTurnText(main).DoComposeTurnText(4, 100, "", 0, 0));
		assertEquals("Sofia", Main_UI.mdb.get_city(1).name);
		assertFalse(OFRM.First_run);

		// a later launch goes straight to the download screen, which finds the map current
		int prepared = Collections.frequency(Phone.server.commandLog(), "prepare_key");
		Phone.launch();
		// Phone.next waits up to the given milliseconds for the next activity: 5 s for the
		// download screen, 60 s for it to finish.
		assertTrue(Phone.next(5000) instanceof BaseFiles_Download);
		assertTrue(Phone.next(60000) instanceof Main_UI);
		assertEquals(prepared, Collections.frequency(Phone.server.commandLog(), "prepare_key"));

		// an update that can't be written (a full card) opens Main_UI on the map already there
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("db_version", "0").commit();
		// A directory where the temporary map file would be written makes the write fail; Main_UI
		// must still open on the old map.
		new File(OFRM.Path, "bg.sqlite3.tmp").mkdir();
		Phone.launch();
		assertTrue(Phone.next(5000) instanceof BaseFiles_Download);
		assertTrue(Phone.next(60000) instanceof Main_UI);
		assertEquals(prepared + 1, Collections.frequency(Phone.server.commandLog(), "prepare_key"));
		assertEquals("Sofia", Main_UI.mdb.get_city(1).name);
	}

	@Test
	public void declineShowsNotAccepted() throws Exception {
		Phone.launch();
		Phone.next(5000);
		// Choosing item 0 in the dialog shown at launch leads to the licences activity that the
		// next call returns.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Activity licences = Phone.next(5000);
		licences.findViewById(R.id.DeclineButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is compared with the string resource, so the check holds in any UI language.
		assertEquals(licences.getString(R.string.text_license_not_accepted),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void unreachableServerDoesNotOpenMainUI() throws Exception {
		// No server listens on port 1 of localhost, so the download cannot start.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("server_names", "localhost:1").commit();
		assertTrue(Phone.acceptLicences(null) instanceof BaseFiles_Download);
		// Null after 3 s means no further activity opened and no map file was written.
		assertNull(Phone.next(3000));
		assertFalse(new File(OFRM.Path, "bg.sqlite3").exists());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
