/*
 * The host launcher (stand-in for a phone's launcher and its user): run with
 * `mvn test -Dtest=PhoneHost`. It starts the server stand-in, launches the app at Splash, takes
 * the first language, accepts both licences, takes the first storage and follows the app to
 * Main_UI, saving a PNG of each screen in target/screens and printing each screen's texts.
 */
package com.priravio.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneHost {

	@Test
	public void run() throws Exception {
		Phone.useServer();
		Phone.firstLaunch("");
	}
}
