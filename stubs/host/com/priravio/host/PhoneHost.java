/*
 * The host launcher (stand-in for a phone's launcher and its user): run with
 * `mvn test -Dtest=PhoneHost`. It starts the server stand-in, launches the app at Splash, takes
 * the first language, accepts both licences, takes the first storage and follows the app to
 * Main_UI, saving a PNG of each screen in target/screens and printing each screen's texts.
 */
package com.priravio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.priravio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneHost {

	@Test
	public void run() throws Exception {
		Phone.useServer();
		Activity a = Phone.launch();
		Phone.screenshot(a, "01_splash");
		a = Phone.next(5000);
		Phone.screenshot(a, "02_language");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		a = Phone.next(5000);
		Phone.screenshot(a, "03_app_licence");
		a.findViewById(R.id.AcceptButton).performClick();
		Phone.screenshot(a, "04_map_licence");
		a.findViewById(R.id.AcceptButton).performClick();
		AlertDialog storage = ShadowAlertDialog.getLatestAlertDialog();
		if (storage != null && storage.isShowing()) {
			Phone.screenshot(a, "05_storage");
			shadowOf(storage).clickOnItem(0);
		}
		a = Phone.next(5000);
		Phone.screenshot(a, "06_download");
		a = Phone.next(60000);
		Phone.screenshot(a, "07_main");
	}
}
