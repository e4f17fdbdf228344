/*
 * Splash screen that sets the app's interface language, records its version, loads preferences and
 * then hands off to the next screen. The language comes from OFRM.UILang and is applied three
 * times: in attachBaseContext before the activity exists, again in onCreate, and again on
 * configuration changes. onCreate also registers this activity and a NetworkIO on OFRM's static
 * fields, then starts mThread. That thread runs run(), which waits briefly and then opens either
 * First_Run or BaseFiles_Download and finishes this activity.
 */
package com.priravio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.priravio.classes.NetworkIO;

import java.util.Locale;

/**
 * Implements Runnable so the activity itself is the body of mThread, which is started at the end
 * of onCreate.
 */
public class Splash extends Activity implements Runnable
{
	Thread mThread;  
	String value_out="";
	public OFRM app;

static {
    // Runs once, when the class is first loaded and before any instance is created.
    try {
        System.loadLibrary("nativelib");
    } catch(Exception e) {
        e.printStackTrace();
    }
}

	@Override
	protected void attachBaseContext(Context base) {
		// attachBaseContext runs before onCreate, so the language from OFRM.UILang is in force
		// before any resource of this activity is resolved.
		super.attachBaseContext(updateBaseContextLocale(base));
	}

	@SuppressWarnings("deprecation")
	private Context updateBaseContextLocale(Context context) {
		Locale locale = new Locale(OFRM.UILang);
		// Locale.setDefault changes the default for the whole process, not only for this activity.
		Locale.setDefault(locale);

		// From API 24 on, a changed copy of the configuration is wrapped in a new context. Older
		// releases change the shared Resources in place and return the same context.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return updateResourcesLocale(context, locale);
		}

		return updateResourcesLocaleLegacy(context, locale);
	}

	@TargetApi(Build.VERSION_CODES.N)
	private Context updateResourcesLocale(Context context, Locale locale) {
		Configuration configuration = context.getResources().getConfiguration();
		configuration.setLocale(locale);
		return context.createConfigurationContext(configuration);
	}

	@SuppressWarnings("deprecation")
	private Context updateResourcesLocaleLegacy(Context context, Locale locale) {
		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();
		configuration.locale = locale;
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		return context;
	}

	static MediaPlayer mp=null;
	@Override    
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
			this.app = ((OFRM) this.getApplication());

			OFRM.instance=this;
			// permitAll turns off every StrictMode detection for the main thread, so disk or
			// network work started here is not flagged.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);

          	// The fullscreen flag and the no-title feature must come before setContentView,
          	// because requestWindowFeature throws once content has been set.
          	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 	WindowManager.LayoutParams.FLAG_FULLSCREEN);          
          	requestWindowFeature(Window.FEATURE_NO_TITLE);          
           	setContentView(R.layout.splash);
			TextView tv=(TextView)findViewById(R.id.textversion);
			Context context = getApplicationContext();
			PackageManager manager = context.getPackageManager();
			String pname = context.getPackageName();

			Locale locale = new Locale(OFRM.UILang);
			OFRM.Log("LOCALE: " + OFRM.UILang);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			// On releases without setLocale the call fails with NoSuchMethodError, and only the
			// locale field set above takes effect.
			try {
				config.setLocale(locale);
			} catch( NoSuchMethodError nMethod) {
			}
			// Updates the Application's resources, so the language also reaches other components
			// that use the application context.
			this.app.getResources().updateConfiguration(config, this.getBaseContext().getResources().getDisplayMetrics());
			OFRM.instance=this;
			OFRM.network_cmd=new NetworkIO(this);
			while(OFRM.network_cmd==null)
			  OFRM.network_cmd=new NetworkIO(this);
			try {
				// Set to 0 first so that it stays 0 if the package lookup fails. A version name
				// such as "2.5" becomes 2.5f.
				OFRM.app_version= 0F;
				String version = manager.getPackageInfo(pname, 0).versionName;
				tv.setText("PriraVio: " + version );
				OFRM.app_version = Float.valueOf(version);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			this.app.load_preferences();

			// Starts run() off the main thread after preferences are loaded, so the delay does not
			// block the UI.
			mThread = new Thread(this);  
			mThread.start(); 

        }
     
       @Override
      public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
			Locale locale = new Locale(OFRM.UILang);
			OFRM.Log("LOCALE: " + OFRM.UILang);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale=locale;
			config.setLocale(locale);
			this.app.getResources().updateConfiguration(config, this.getBaseContext().getResources().getDisplayMetrics());
        }

		protected void onResume() {
			super.onResume();
			Log.i("priravio", "Splash/OnResume called!");
		}

@Override 
public void run() {
try {
	// The 400 ms pause keeps the splash visible. If the sleep is interrupted, the catch only logs
	// and no next screen is opened.
	Thread.sleep(400);
	// finish() in both branches removes the splash from the back stack, so Back does not return to
	// it.
	if (OFRM.First_run==true) {
				Intent intent_runonce=new Intent(Splash.this,First_Run.class);
				startActivity(intent_runonce);
				Splash.this.finish(); 
				
	} else {
		Intent intent_fileslist = new Intent(Splash.this,BaseFiles_Download.class);							
		startActivity(intent_fileslist);
		Splash.this.finish(); 
	}
		
} catch (Exception e) {
	e.printStackTrace();  
	}  
   }  
}
