/*
 * Checks NetworkIO's server calls against the local MapServer, using the app's own instance from
 * OFRM.network_cmd after a first launch. It covers user accounts, telemetry values, exception
 * reports, network groups, licence texts, the feature catalogue, file hashes and trial codes. It
 * also covers a download whose checksum fails and is retried once the user answers a dialog. A
 * last test points the server setting at a dead port and checks that calls give "" or fail
 * quietly.
 */
package com.priravio.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.PreferenceManager;

import com.priravio.Main_UI;
import com.priravio.OFRM;
import com.priravio.host.Phone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** NetworkIO's server calls beside the map, made through OFRM.network_cmd as the app creates it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkIOTest {
	Main_UI main;
	/**
	 * The app's shared instance, so fields such as filehash_on_server and retry_answer carry over
	 * between calls within a test.
	 */
	NetworkIO net;

	@Before
	public void setUp() throws Exception {
		Phone.useServer();
		main = (Main_UI) Phone.firstLaunch(null);
		net = OFRM.network_cmd;
	}

	/**
	 * Sends a group command directly with each field encrypted by OFRM.encrypt_message, then
	 * decrypts the reply. This exposes the raw answer that the NetGroup* methods do not return;
	 * other is left out when null.
	 */
	String group(String cmd, String group, String name, String pass, String other) throws Exception {
		return OFRM.decrypt_message(net.GetServerResponse(cmd, "&groupname=" + OFRM.encrypt_message(group)
				+ "&grouppass=" + OFRM.encrypt_message(pass) + "&name=" + OFRM.encrypt_message(name)
				+ (other == null ? "" : "&other=" + OFRM.encrypt_message(other))));
	}

	@Test
	public void usersTelemetryAndExceptions() throws Exception {
		assertTrue(net.RegisterUser("ivan", "secret"));
		// A second registration of a taken name fails, whatever password is given.
		assertFalse(net.RegisterUser("ivan", "other"));
		assertTrue(net.CheckUserExists("ivan"));
		assertTrue(net.CheckUserPass("ivan", "secret"));
		assertFalse(net.CheckUserPass("ivan", "wrong"));
		assertFalse(net.LoginUser("ivan", "secret").isEmpty());
		// LoginUser gives a non-empty string on success and "" on any refusal, whether the
		// password is wrong or the user is unknown.
		assertEquals("", net.LoginUser("ivan", "wrong"));
		// an unknown user
		assertFalse(net.CheckUserExists("nobody"));
		assertEquals("", net.LoginUser("nobody", "secret"));

		net.UploadTelemetryValue("ivan", "speed", "52");
		assertEquals("52", net.DownloadTelemetryValue("ivan", "speed"));
		assertEquals("", net.DownloadTelemetryValue("nobody", "speed"));
		Telemetry.PutValue("position_lat", "42.6966");
		Telemetry.PutValue("position_lon", "23.3213");
		Telemetry.DumpToServer();
		// Overwriting position_lat locally first shows that FetchAllFromServer replaces local
		// values with those DumpToServer uploaded.
		Telemetry.PutValue("position_lat", "0");
		Telemetry.FetchAllFromServer("");
		assertEquals("42.6966", Telemetry.GetValueStr("position_lat"));
		assertEquals("23.3213", Telemetry.GetValueStr("position_lon"));

		net.UploadException(new Exception("boom"), "routing", 42.5, 23.25);
		// The server records each report as tag|exception toString|lat|lon.
		assertTrue(Phone.server.uploadedExceptions().contains("routing|java.lang.Exception: boom|42.5|23.25"));
	}

	@Test
	public void netGroups() throws Exception {
		assertTrue(net.NetGroupCreate("hikers", "ivan", "pw"));
		// The join's outcome is not checked here; maria showing up in the fetch below proves it.
		net.NetGroupJoin("hikers", "maria", "pw");
		assertTrue(net.NetGroupUpdateMyPosition("hikers", "ivan", "pw", 42.6966, 23.3213, 550.0, 90f));
		assertTrue(net.NetGroupUpdateMyPosition("hikers", "maria", "pw", 42.693, 23.3204, 560.0, 180.5f));
		net.NetGroupFetchPositionsAll("hikers", "ivan", "pw");
		// Each member appears as its name plus the four numbers it sent, and members are joined by
		// ';'. The float 90f comes back as 90.0.
		assertEquals("ivan,42.6966,23.3213,550.0,90.0;maria,42.693,23.3204,560.0,180.5",
				group(OFRM.server_NetGroupFetchPosAll, "hikers", "ivan", "pw", null));
		net.NetGroupFetchPositionsInd("hikers", "ivan", "pw", "maria");
		// The single-member fetch is the same command with the member's name passed as other.
		assertEquals("maria,42.693,23.3204,560.0,180.5",
				group(OFRM.server_NetGroupFetchPosAll, "hikers", "ivan", "pw", "maria"));

		// a wrong group password is refused
		assertEquals("false", group(OFRM.server_NetGroupJoin, "hikers", "petar", "bad", null));

		net.NetGroupQuit("hikers", "maria", "pw");
		// After maria quits, only ivan is left.
		assertEquals("ivan,42.6966,23.3213,550.0,90.0", group(OFRM.server_NetGroupFetchPosAll, "hikers", "ivan", "pw", null));
	}

	@Test
	public void licencesCatalogueFilesTrialAndActivation() throws Exception {
		assertEquals("3", net.GetAppLicenseVersion());
		assertEquals("2", net.GetDbLicenseVersion());
		assertTrue(net.GetAppLicenseText("bg").startsWith("Лиценз на PriraVio"));
		assertTrue(net.GetDbLicenseText("fr").startsWith("Licence des données"));

		// Features_DB(main) cannot open /data/data/com.priravio/features.db here (no such directory),
		// so each line is read with the keys its addJsonLineIn* read.
		String[] features = net.GetFeaturesDBFromServer().split("\n");
		// The reply is newline-separated JSON objects; index 6 is picked because its content is
		// known.
		assertEquals(15, features.length);
		JSONObject speed = new JSONObject(features[6]);
		assertEquals("bg_police_cam_sub", speed.getString("FEATURE"));
		assertEquals("speed.sqlite3", speed.getString("FILES"));
		assertEquals("Камери за скорост", speed.getString("TITLES_BG"));
		assertEquals("bg", new JSONObject(net.GetDomainsFromServer()).getString("NAME"));
		assertEquals("7,8,10,13,12,1", new JSONObject(net.GetBundlesFromServer().split("\n")[1]).getString("FEATURES"));
		JSONObject fib = new JSONObject(net.GetFeaturesInBundlesFromServer().split("\n")[0]);
		assertEquals("0", fib.getString("BUNDLE"));
		assertEquals("7", fib.getString("FEATURE"));
		assertEquals("0", net.getFeaturesFilesSize("bg_police_cam_sub"));

		assertTrue(net.CheckFileExists("bg.sqlite3"));
		assertFalse(net.CheckFileExists("nothere.sqlite3"));
		// the CRC32 a prepare call gives for the map
		assertTrue(net.PrepareDB_key());
		// GetFileHash gives the prepared CRC32 as text, and "false" for a file the server lacks.
		assertEquals(String.valueOf(net.filehash_on_server), net.GetFileHash("bg.sqlite3"));
		assertEquals("false", net.GetFileHash("nothere.sqlite3"));

		assertEquals("false", net.GetTrial());
		assertEquals("false", net.GetAC("1234-5678"));
	}

	/** Downloads the prepared map on a thread of its own, as the app does, and waits for the retry question. */
	AlertDialog downloadAndAsk(boolean[] result) throws Exception {
		// The latest dialog is kept so the loop waits for a new one: up to 250 idle rounds of at
		// least 20 ms each, so at least 5 s.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// DownloadFile runs off the main thread because its retry question needs the main looper;
		// result[0] carries its outcome out of the lambda.
		new Thread(() -> result[0] = net.DownloadFile(OFRM.server_url + "/" + net.filename_on_server, OFRM.Path, "again.tmp")).start();
		for (int i = 0; i < 250 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) Phone.idle(20);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aDownloadWithAWrongChecksumIsDoneAgainWhenTheUserSaysYes() throws Exception {
		assertTrue(net.PrepareDB_key());
		long hash = net.filehash_on_server;
		boolean[] result = new boolean[1];
		// Raising the expected hash by one makes the downloaded file mismatch, which raises the
		// retry question.
		net.filehash_on_server = hash + 1;
		AlertDialog ask = downloadAndAsk(result);
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The wait ends once retry_answer is -1 or LastDownloadResult is true, or after 100
		// rounds; after No, the result stays false.
		for (int i = 0; i < 100 && net.retry_answer != -1 && !net.LastDownloadResult; i++) Phone.idle(20);
		assertFalse(result[0]);

		result[0] = false;
		ask = downloadAndAsk(result);
		// The hash is restored after the question appears but before Yes, so the repeated download
		// matches and returns true.
		net.filehash_on_server = hash;
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 250 && !result[0]; i++) Phone.idle(20);
		assertTrue(result[0]);
		assertEquals(hash, (long) net.hashFile(OFRM.Path + "/again.tmp"));

		// the map's hash is not held against a file that no prepare call gave a hash for
		assertTrue(net.DownloadFile(OFRM.server_url + "/speed.sqlite3", OFRM.Path, "speed.tmp"));
	}

	@Test
	public void unreachableServerAnswersEmptyOrFalse() throws Exception {
		// Nothing listens on port 1; load_preferences and chooseServer then make NetworkIO use
		// that address.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("server_names", "localhost:1").commit();
		((OFRM) main.getApplication()).load_preferences();
		net.chooseServer();
		assertEquals("", net.LoginUser("ivan", "secret"));
		// Calls that return nothing pass simply by not throwing; the others give "".
		net.NetGroupFetchPositionsAll("hikers", "ivan", "pw");
		net.UploadTelemetryValue("ivan", "speed", "52");
		assertEquals("", net.DownloadTelemetryValue("ivan", "speed"));
		assertEquals("", net.GetAppLicenseVersion());
		assertEquals("", net.GetFeaturesDBFromServer());
		assertEquals("", net.GetFileHash("bg.sqlite3"));
		assertEquals("", net.GetTrial());
	}
}
