package com.priravio;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.priravio.classes.InAppManager;
import com.priravio.classes.NetworkIO;
import com.priravio.views.GLMapView;

import java.io.File;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * The application: settings and state shared by every screen, kept in statics, and the names of
 * the server's commands.
 */
public class OFRM extends Application {

	/**
	 * Commands go to the server under these constant names; tests find them by the same strings in
	 * the server's command log.
	 */
	public static final String TAG = "OFRM";

	/**
	 * eval_storage reads the storage directories through this context, so it must be set before
	 * that call.
	 */
	public static Context instance;
	public static NetworkIO network_cmd;
	/**
	 * Set in onCreate; is_purch, save_purch and the preference methods all read it.
	 */
	public static SharedPreferences prefs;
	public SharedPreferences dlg_prefs;

	public static String UILang = "en";
	public static String MapLang = "en";
	public static boolean metric_system = true;
	public static Boolean First_run = true;
	public static String Path = "";
	public static String dbVersion = "";
	public static Float app_version = 0F;
	public static String DeviceID = "";
	public static String DefaultDomain = "bg";
	// stored coordinates are degrees times Multiplier
	public static final int Multiplier = 10000000;

	/**
	 * Filled only by eval_storage, one entry per returned path at the same index; null until then.
	 */
	public static long[] free_space;

	// one flag a feature (InAppManager's feature_names): off until paid
	public static boolean[] Features = new boolean[15];

	// server
	public static String[] Server_Names = { "server1.example", "server2.example" };
	public static String server_url = "";
	public static String server_url_beta_ssl = "";
	public static String api_prefix = "";
	public static String api_version = "v1";
	public static boolean beta_channel = false;
	public static boolean refuse_network = false;
	public static Integer Server_Load_High = 100;
	public static int fast_connect_timeout = 3000;
	public static int fast_read_timeout = 5000;
	public static int connect_timeout = 10000;
	public static int read_timeout = 30000;

	public static final String server_get_load = "get_load";
	public static final String server_get_shake = "get_shake";
	public static final String server_getdbversion = "getdbversion";
	public static final String server_getdbprefix = "getdbprefix";
	public static final String server_getfeaturefileversion = "getfeaturefileversion";
	public static final String server_getfeaturefiledetails = "getfeaturefiledetails";
	public static final String server_prepare_key = "prepare_key";
	public static final String server_prepare_feature_db_key = "prepare_feature_db_key";
	public static final String server_prepare_feature_db_key_async = "prepare_feature_db_key_async";
	public static final String server_file_exist = "file_exist";
	public static final String server_get_file_hash = "get_file_hash";
	public static final String server_checkuserexists = "checkuserexists";
	public static final String server_checkuserpass = "checkuserpass";
	public static final String server_registeruser = "registeruser";
	public static final String server_loginuser = "loginuser";
	public static final String server_get_ver_app = "get_ver_app";
	public static final String server_get_ver_db = "get_ver_db";
	public static final String server_get_text_app = "get_text_app";
	public static final String server_get_text_db = "get_text_db";
	public static final String server_getfeaturesdb = "getfeaturesdb";
	public static final String server_getdomains = "getdomains";
	public static final String server_getfeaturesinbundles = "getfeaturesinbundles";
	public static final String server_getbundles = "getbundles";
	public static final String server_getBaseFilesSize = "getBaseFilesSize";
	public static final String server_getFeatureFilesSize = "getFeatureFilesSize";
	public static final String server_NetGroupCreate = "NetGroupCreate";
	public static final String server_NetGroupJoin = "NetGroupJoin";
	public static final String server_NetGroupQuit = "NetGroupQuit";
	public static final String server_NetGroupUpdateMyPosition = "NetGroupUpdateMyPosition";
	public static final String server_NetGroupFetchPosAll = "NetGroupFetchPosAll";
	public static final String server_Telemetry_UploadValue = "Telemetry_UploadValue";
	public static final String server_Telemetry_DownloadValue = "Telemetry_DownloadValue";
	public static final String server_Upload_Exception = "Upload_Exception";
	public static final String server_getAC = "getAC";
	public static final String server_gettrial = "gettrial";
	public static final String server_signal_prepare_begin = "signal_prepare_begin";
	public static final String server_signal_prepare_end = "signal_prepare_end";
	public static final String server_signal_download_begin = "signal_download_begin";
	public static final String server_signal_download_end = "signal_download_end";

	// guidance and speech
	public static final int rht = 0;
	public static int rht_driving = rht;
	public static int mm_public_transport = 3;
	public static ArrayList<String> beta_ids = new ArrayList<String>();
	public static int mp_playing = 0;
	public static int mp_rendering = 0;
	public static ArrayList<RenderQ> soundQ = new ArrayList<RenderQ>();

	/** A text waiting to be rendered to a voice file. */
	public static class RenderQ {
		public String filename, text, md5;
		public boolean rendering, done;
	}

	static final String[] BG_UNITS = { "нула", "едно", "две", "три", "четири", "пет", "шест", "седем", "осем", "девет",
			"десет", "единадесет", "дванадесет", "тринадесет", "четиринадесет", "петнадесет", "шестнадесет", "седемнадесет", "осемнадесет", "деветнадесет" };
	static final String[] BG_TENS = { "", "", "двадесет", "тридесет", "четиридесет", "петдесет", "шестдесет", "седемдесет", "осемдесет", "деветдесет" };
	static final String[] BG_HUNDREDS = { "", "сто", "двеста", "триста", "четиристотин", "петстотин", "шестстотин", "седемстотин", "осемстотин", "деветстотин" };
	static final String[] BG_ORDINALS = { "нулев", "първи", "втори", "трети", "четвърти", "пети", "шести", "седми", "осми", "девети",
			"десети", "единадесети", "дванадесети", "тринадесети", "четиринадесети", "петнадесети", "шестнадесети", "седемнадесети", "осемнадесети", "деветнадесети" };

	/** 0 English, 1 Bulgarian, 2 French, 3 German, 4 Spanish, 5 Italian, 6 Turkish. */
	public static int localeStr_to_int(String locale) {
		// An unknown tag, or null, falls back to 0, English.
		int i = Arrays.asList("en", "bg", "fr", "de", "es", "it", "tr").indexOf(locale);
		return i < 0 ? 0 : i;
	}

	/**
	 * A number as speech reads it: spelled out in Bulgarian (locale 1, which TTSbg reads), digits
	 * for the languages TextToSpeech speaks. An ordinal gets its ending.
	 */
	public static String SayNum(int locale, int num, boolean ordinal) {
		// Only English (0) gets suffixes: 11 to 13 take "th" by the tens rule, then 21st, 22nd,
		// 23rd, 101st. Other languages write 5 as "5.".
		if (locale != 1) {
			if (!ordinal) return String.valueOf(num);
			if (locale != 0) return num + ".";
			int t = num % 100, u = num % 10;
			return num + ((t >= 11 && t <= 13) || u == 0 || u > 3 ? "th" : u == 1 ? "st" : u == 2 ? "nd" : "rd");
		}
		// A negative number gets the minus word, then its absolute value spelled out.
		if (num < 0) return "минус " + SayNum(locale, -num, ordinal);
		ArrayList<String> words = new ArrayList<String>();
		// 1000 to 1999 take the single word for a thousand; above that, the count of thousands is
		// spelled recursively before the plural.
		if (num >= 1000) words.add(num < 2000 ? "хиляда" : SayNum(1, num / 1000, false) + " хиляди");
		int rest = num % 1000;
		if (rest >= 100) words.add(BG_HUNDREDS[rest / 100]);
		rest %= 100;
		if (rest >= 20) {
			words.add(BG_TENS[rest / 10]);
			if (rest % 10 > 0) words.add(BG_UNITS[rest % 10]);
		} else if (rest > 0 || words.isEmpty()) {
			words.add(BG_UNITS[rest]);
		}
		// The last word is joined by " и ", the others by spaces: 1234 gives "хиляда двеста
		// тридесет и четири".
		String last = words.remove(words.size() - 1);
		// An ordinal changes only the last word: 1 to 19 use the ordinal table, other non-round
		// numbers the unit's ordinal (34 ends in "четвърти"), round tens add "и", whole hundreds
		// and thousands add "ен", with "сто" becoming "стотен".
		if (ordinal) {
			int r = num % 100;
			if (r > 0 && r < 20) last = BG_ORDINALS[r];
			else if (r % 10 > 0) last = BG_ORDINALS[r % 10];
			else if (r > 0) last = last + "и";
			else last = last.equals("сто") ? "стотен" : last + "ен";
		}
		return (words.isEmpty() ? "" : String.join(" ", words) + " и ") + last;
	}

	public static String SayNumVoiced(int locale, int num, boolean ordinal) {
		return SayNum(locale, num, ordinal);
	}

	/** Street abbreviations written out, so that the voice reads the words. */
	public static String ReplaceAbbvsForVoicing(int locale, String text) {
		String[][] abbvs = locale == 1
				? new String[][] { { "бул.", "булевард" }, { "ул.", "улица" }, { "пл.", "площад" }, { "ж.к.", "жилищен комплекс" }, { "кв.", "квартал" }, { "гр.", "град" } }
				: new String[][] { { "Blvd.", "Boulevard" }, { "St.", "Street" }, { "Sq.", "Square" } };
		// Order matters: "бул." must be replaced before "ул.", which is part of it. Replacement is
		// by plain substring, so a match inside a longer word changes too.
		for (String[] a : abbvs) text = text.replace(a[0], a[1]);
		return text;
	}

	/** The file name key of a spoken text: the MD5 of its UTF-8 bytes, in hex. */
	public static String HashVoice(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			// %032x keeps leading zeros, so every key has 32 hex digits; signum 1 keeps a digest
			// with its high bit set from reading as negative.
			return String.format("%032x", new BigInteger(1, d));
		} catch (NoSuchAlgorithmException e) {
			// This fallback yields a different, shorter key, so it never matches a file named by
			// the MD5 key.
			return String.valueOf(text.hashCode());
		}
	}

	/** Example: 3725 gives "1:02". */
	public static String SecondsToString(long seconds) {
		// Minutes are truncated, not rounded, and hours don't wrap at 24: 90000 gives "25:00".
		return String.format(Locale.US, "%d:%02d", seconds / 3600, seconds / 60 % 60);
	}

	/** The folder that holds bg.sqlite3, as Map_DB takes it. */
	public static String get_Current_Map_DB_Name() {
		return Path + "/";
	}

	// features and purchases: the billing manager, and the state it sets for each
	// feature (InAppManager's feature_names) and bundle (its bundle_names)
	public static InAppManager iapp;
	public static boolean[] Purchased = new boolean[15];
	public static boolean[] Features_Disabled = new boolean[15];
	public static boolean[] Features_Expired = new boolean[15];
	public static boolean[] Bundles = new boolean[3];
	public static boolean[] Bundle_Purchased = new boolean[3];
	public static boolean[] Bundle_Expired = new boolean[3];
	public static ArrayList<String> filenames = new ArrayList<String>();
	public static boolean purchase_finished = false;
	public static boolean purchase_canceled = false;

	/**
	 * A purchase is kept in the preferences as a date in InAppManager's format: the purchase time
	 * of a subscription, which then runs for a year, or 01-01-9999 for a one-time purchase.
	 * 1 while it runs, 0 when it expired, -1 when none is stored.
	 */
	public static int is_purch(String sku) {
		// A missing key reads as "", which fails to parse and gives -1. The date is read in the
		// default time zone, and the year is added to every stored date, so one-time purchases
		// stay at 1.
		try {
			Calendar until = Calendar.getInstance();
			until.setTime(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse(prefs.getString("purch_" + sku, "")));
			until.add(Calendar.YEAR, 1);
			return until.after(Calendar.getInstance()) ? 1 : 0;
		} catch (ParseException e) {
			return -1;
		}
	}

	/**
	 * commit writes before returning, so the date is on disk even if the process dies right after.
	 */
	public static void save_purch(String sku, String date) {
		prefs.edit().putString("purch_" + sku, date).commit();
	}

	/** The features bought, as stored. */
	public static void LoadExtras() {
		for (int i = 0; i < iapp.skuList.size(); i++) {
			// A stored -1 leaves both flags false.
			Purchased[i] = is_purch(iapp.skuList.get(i).skuId) == 1;
			Features_Expired[i] = is_purch(iapp.skuList.get(i).skuId) == 0;
		}
	}

	/** The bundles bought, as stored. */
	public static void LoadBundles() {
		for (int i = 0; i < iapp.bundList.size(); i++) {
			Bundle_Purchased[i] = is_purch(iapp.bundList.get(i).skuId) == 1;
			Bundle_Expired[i] = is_purch(iapp.bundList.get(i).skuId) == 0;
		}
	}

	/** No activation or trial enables anything here: only what was bought counts. */
	public static boolean is_P() {
		return false;
	}

	public static long FileSize(String name) {
		return new File(Path, name).length();
	}

	/** True while another holder has the file locked (or it cannot be opened for writing). */
	public static boolean isFileLocked(String name) {
		// Opening with "rw" creates the file when it is missing. tryLock gives null when another
		// process holds the lock; a lock this process already holds throws, which also counts as
		// locked. Both are released when the block closes.
		try (RandomAccessFile f = new RandomAccessFile(new File(Path, name), "rw"); FileLock lock = f.getChannel().tryLock()) {
			return lock == null;
		} catch (Exception e) {
			return true;
		}
	}

	private static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else, since toastMessage shows through it.
		appContext = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		dlg_prefs = prefs;
		// Splash applies UILang before it loads the preferences itself
		load_preferences();
		DeviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// DeviceID is never null after this.
		if (DeviceID == null) DeviceID = "";
	}

	public static void Log(String s) {
		Log.d(TAG, s);
	}

	public static void Log_Exception(Exception e) {
		Log.e(TAG, "Exception", e);
	}

	public static void toastMessage(final String s) {
		// Posted to the main looper, so any thread may call it; the toast shows after the main
		// thread's current work.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(appContext, s, Toast.LENGTH_SHORT).show();
			}
		});
	}

	// The app-server message encoding: URL-safe Base64 of the UTF-8 text.
	public static String encrypt_message(String s) {
		// No padding and no line breaks, so the result fits in a URL unchanged; decrypt_message
		// accepts it without padding.
		return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}

	public static String decrypt_message(String s) {
		try {
			return new String(Base64.decode(s, Base64.URL_SAFE), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			// Malformed input gives the empty string, not an exception.
			return "";
		}
	}

	public static boolean FileExists(String name) {
		return new File(Path, name).exists();
	}

	public static boolean FileExistsPath(String path) {
		return new File(path).exists();
	}

	public static long FileSizePath(String path) {
		return new File(path).length();
	}

	public static boolean DeleteFile(String name) {
		return new File(Path, name).delete();
	}

	public static void set_files_path(String path) {
		Path = path;
	}

	/**
	 * Index 0 is the internal files dir, the others the external ones; free_space holds the free
	 * bytes of each. Null when there is no external storage.
	 */
	public static String[] eval_storage() {
		ArrayList<File> dirs = new ArrayList<File>();
		dirs.add(instance.getFilesDir());
		// Storage that is not mounted comes back as a null entry; skipping it keeps paths and
		// free_space aligned.
		for (File f : instance.getExternalFilesDirs(null)) {
			if (f != null) dirs.add(f);
		}
		// free_space is left as it was when null is returned.
		if (dirs.size() < 2) return null;
		String[] paths = new String[dirs.size()];
		free_space = new long[dirs.size()];
		for (int i = 0; i < dirs.size(); i++) {
			paths[i] = dirs.get(i).getAbsolutePath();
			free_space[i] = dirs.get(i).getUsableSpace();
		}
		return paths;
	}

	public void set_ui_locale(String lang) {
		UILang = lang;
		// Only this context's resources change; screens already open keep their strings until they
		// are created again.
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration(getResources().getConfiguration());
		config.setLocale(locale);
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}

	/** Keeps the new UI language and starts the app again at Splash, which applies it to every screen. */
	public void set_ui_locale_restart(String lang) {
		set_ui_locale(lang);
		save_preferences();
		Intent restart = new Intent(this, Splash.class);
		// NEW_TASK lets an Application start an activity; CLEAR_TASK finishes the screens built
		// with the old language.
		restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(restart);
	}

	/** The language of the map's names: Map_DB reads MapLang, the map engine is told. */
	public void set_map_locale(String lang) {
		MapLang = lang;
		GLMapView.native_setlang(lang);
	}

	public void load_preferences() {
		UILang = prefs.getString("prefs_vis_ui_lang", UILang);
		MapLang = prefs.getString("prefs_vis_map_lang", MapLang);
		// "0" means metric, and so does no stored value.
		metric_system = prefs.getString("prefs_vis_metric", "0").equals("0");
		Path = prefs.getString("prefs_path", Path);
		First_run = prefs.getBoolean("first_run", true);
		dbVersion = prefs.getString("db_version", "");
		// A comma-separated list; save_preferences does not write this key.
		Server_Names = prefs.getString("server_names", "server1.example,server2.example").split(",");
	}

	public void save_preferences() {
		prefs.edit()
				.putString("prefs_vis_ui_lang", UILang)
				.putString("prefs_vis_map_lang", MapLang)
				.putString("prefs_vis_metric", metric_system ? "0" : "1")
				.putString("prefs_path", Path)
				.putBoolean("first_run", First_run)
				.putString("db_version", dbVersion)
				.commit();
	}
}
