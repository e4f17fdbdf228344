/*
 * Robolectric tests that drive Main_UI's options menu for saved routes and favourite places, and
 * check the results through its Core_DB. menu() clicks an item and returns the newest dialog.
 * views() walks a dialog's view tree to find its inputs, and click() presses a button and then
 * drains the main looper. read() loads an exported GPX file. One test saves, lists, exports, loads
 * and deletes a route. The other adds, edits, deletes, exports and imports places, including XML
 * escaping and UTC times.
 */
package com.priravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.priravio.classes.Core_DB;
import com.priravio.classes.POI;
import com.priravio.classes.Route;
import com.priravio.classes.WayPoint;
import com.priravio.host.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/** Jobs 4 and 5 from Main_UI's menu: saved routes, favourite places, GPX export and import. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoutesPoisTest {
	Main_UI main;
	/**
	 * Main_UI's store, read to check what each dialog saved.
	 */
	Core_DB cdb;

	@Before
	public void setUp() throws Exception {
		Phone.useServer();
		main = (Main_UI) Phone.firstLaunch(null);
		cdb = main.cdb;
	}

	AlertDialog menu(int item) {
		// Returns the newest dialog, which can be an older one if the item opens none, as with
		// saving without a route.
		shadowOf(main).clickMenuItem(item);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The views of a type in a dialog, in layout order. */
	static <T extends View> ArrayList<T> views(View v, Class<T> type, ArrayList<T> found) {
		// Adds a view before its children, so index 0 is the first field in layout order.
		if (type.isInstance(v)) found.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, found);
		return found;
	}

	static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Drains the main looper so work posted by the button finishes before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void routeSavedListedLoadedExportedDeleted() throws Exception {
		// without a route there is nothing to save
		menu(Main_UI.MENU_SAVE_ROUTE);
		// With no route loaded, the save item stores nothing.
		assertEquals(0, cdb.get_Routes_Title_Description().length);

		Route r = new Route();
		r.routing_method = 1;
		WayPoint start = new WayPoint(101, 426966000, 233213000);
		start.route_segment = new int[] { 101, 102 };
		r.waypoints.add(start);
		r.waypoints.add(new WayPoint(102, 426906000, 233280000));
		main.LoadRoute(r);
		AlertDialog save = menu(Main_UI.MENU_SAVE_ROUTE);
		// The first text field of the save dialog takes the title.
		views(shadowOf(save).getView(), EditText.class, new ArrayList<EditText>()).get(0).setText("to work");
		click(save, DialogInterface.BUTTON_POSITIVE);
		assertEquals("to work", cdb.get_Routes_Title_Description()[0].title);

		// Row 0 is the saved route; in its action dialog the test uses item 2 to export, 0 to load
		// and 1 to delete.
		shadowOf(menu(Main_UI.MENU_ROUTES)).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// The export is named after the route's id and written under OFRM.Path.
		String gpx = read(new File(OFRM.Path, "route_" + cdb.get_Routes_Title_Description()[0].id + ".gpx"));
		// "42.69" starts the latitude of both waypoints, so coordinates are written in degrees.
		assertTrue(gpx, gpx.contains("to work") && gpx.contains("42.69"));

		shadowOf(menu(Main_UI.MENU_ROUTES)).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Loading builds a new Route, yet it keeps both waypoints and the start's way list.
		assertNotSame(r, main.current_route);
		assertEquals(2, main.current_route.waypoints.size());
		assertEquals(102, main.current_route.waypoints.get(0).route_segment[1]);

		shadowOf(menu(Main_UI.MENU_ROUTES)).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(0, cdb.get_Routes_Title_Description().length);

		// a last way after a map object with no coordinates is still written
		start.route_segment = new int[] { 999999, 101 };
		// Called directly on the original route, which is no longer saved.
		assertTrue(cdb.BuildGPXFromRoute(r).contains("<trkpt"));
	}

	@Test
	public void placesAddedEditedDeletedExportedImported() throws Exception {
		AlertDialog add = menu(Main_UI.MENU_ADD_POI);
		views(shadowOf(add).getView(), EditText.class, new ArrayList<EditText>()).get(0).setText("home");
		// The test expects this box to make "home" the only place returned by get_Alert_POIs.
		views(shadowOf(add).getView(), CheckBox.class, new ArrayList<CheckBox>()).get(0).setChecked(true);
		click(add, DialogInterface.BUTTON_POSITIVE);
		POI other = new POI();
		other.Name = "camping";
		other.Type = 2;
		// add_POI returns the new row id, used later to read the place back.
		long other_id = cdb.add_POI(other);

		AlertDialog list = menu(Main_UI.MENU_POIS);
		assertEquals(2, list.getListView().getAdapter().getCount());
		// Row 1 is the camping place added second, which the edit renames to "tent".
		shadowOf(list).clickOnItem(1);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		views(shadowOf(edit).getView(), EditText.class, new ArrayList<EditText>()).get(0).setText("tent");
		click(edit, DialogInterface.BUTTON_POSITIVE);
		assertEquals("tent", cdb.get_POI(other_id).Name);
		// get_POIs(-1) returns every place, with "home" first.
		assertEquals("home", cdb.get_POIs(-1)[0].Name);
		assertEquals(1, cdb.get_Alert_POIs().length);

		// every place goes into the GPX file, whatever its type
		menu(Main_UI.MENU_EXPORT);
		String gpx = read(new File(OFRM.Path, "priravio.gpx"));
		// "home" is written with a |1 suffix and "tent" without one; both appear although their
		// types differ.
		assertTrue(gpx, gpx.contains("<name>home|1</name>") && gpx.contains("<name>tent</name>"));

		// an import of a missing file leaves the data usable; a copy of core.db replaces it
		Files.copy(new File(cdb.get_DB_Path()).toPath(), new File(OFRM.Path, "core_import.db.tmp").toPath());
		menu(Main_UI.MENU_IMPORT);
		assertEquals(2, cdb.get_POIs(-1).length);
		shadowOf(menu(Main_UI.MENU_POIS)).clickOnItem(0);
		// The negative button of row 0's dialog deletes that place, leaving one.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, cdb.get_POIs(-1).length);
		// a file that cannot be copied leaves the data usable too
		File unreadable = new File(OFRM.Path, "core_import.db");
		// A directory under the import name cannot be copied as a file.
		unreadable.mkdir();
		menu(Main_UI.MENU_IMPORT);
		assertEquals(1, cdb.get_POIs(-1).length);
		unreadable.delete();
		// Moving the snapshot into place lets the next import bring back both places.
		new File(OFRM.Path, "core_import.db.tmp").renameTo(new File(OFRM.Path, "core_import.db"));
		menu(Main_UI.MENU_IMPORT);
		assertEquals(2, cdb.get_POIs(-1).length);

		// names are escaped, and times are in UTC wherever the phone is
		POI shop = new POI();
		shop.Name = "Bread & <Butter>";
		long shop_id = cdb.add_POI(shop);
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		TimeZone zone = TimeZone.getDefault();
		// A non-UTC default zone during export would shift a local time; the default is JVM-wide,
		// so finally restores it.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Sofia"));
		try {
			menu(Main_UI.MENU_EXPORT);
		} finally {
			TimeZone.setDefault(zone);
		}
		gpx = read(new File(OFRM.Path, "priravio.gpx"));
		assertTrue(gpx, gpx.contains("<name>Bread &amp; &lt;Butter&gt;</name>"));
		// The expected time is the creation date formatted in UTC with a trailing Z.
		assertTrue(gpx, gpx.contains("<time>" + utc.format(new Date(cdb.get_POI(shop_id).creationDate)) + "Z</time>"));
	}
}
