/*
 * Runs the first-start flow: two license texts must each be accepted, then the user picks a
 * storage location and BaseFiles_Download is started. Declining shows a dialog that closes the
 * app. The interface language from OFRM.UILang is applied when the base context is attached, and
 * again in onCreate, onResume and on configuration changes, so these screens stay in the app's
 * chosen language.
 */
package com.priravio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

public class ShowLicenses extends Activity {
	OFRM app; 

	TextView LicenseText;
	Button AcceptButton;
	Button DeclineButton;    

	/**
	 * True while the app license text is shown; the first Accept switches to the map license and
	 * clears it.
	 */
	Boolean firstpress = true;
	static Context ctx;



    /**
     * Wraps the base context before any resources are read, so the layout inflated in onCreate
     * already uses OFRM.UILang.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(updateBaseContextLocale(base));
    }

    private Context updateBaseContextLocale(Context context) {
        String language = OFRM.UILang;
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        // From Android N a new configuration context is returned; older versions change the
        // existing resources in place and keep the same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResourcesLocale(context, locale);
        }

        return updateResourcesLocaleLegacy(context, locale);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private Context updateResourcesLocale(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        try {
            configuration.setLocale(locale);
        } catch (java.lang.NoSuchMethodError nsm){

        }

        return context.createConfigurationContext(configuration);
    }

    private Context updateResourcesLocaleLegacy(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return context;
    }

	/**
	 * Non-cancelable dialog whose only button finishes the activity and ends the process with
	 * System.exit(0), so declining cannot be backed out of.
	 */
	void AlertDialogShow(){
		//display the dialog, when the user is taping on decline
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

				alertDialog.setMessage(R.string.text_license_not_accepted)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						try {
							ShowLicenses.this.finish();
							System.exit(0);
						} catch (Exception e) {
						}
					}
				});
				alertDialog.setCancelable(false);
				alertDialog.create().show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		Locale locale = new Locale(OFRM.UILang);
		OFRM.Log("LOCALE: "+OFRM.UILang);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		try {
			config.setLocale(locale);
		} catch (java.lang.NoSuchMethodError nsm){
			
		}
		app.getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

	}

		/**
		 * Chooses where files go. When storage paths exist, a list offers internal storage (entry
		 * 0, the app's files directory) and each further path; without them, the internal
		 * directory is used directly. Either way the path is set on OFRM, preferences are saved
		 * and the UI thread sleeps 400 ms. Then BaseFiles_Download is started and this activity
		 * finishes.
		 */
		void AskForLocationAndContinue() {


		AlertDialog.Builder storage_dialog = new AlertDialog.Builder(ShowLicenses.this);



			final String[] paths = OFRM.eval_storage();
			if (paths != null) {
				String[] items = new String[paths.length];
				// Free space is shown in whole megabytes, e.g. 524288000 bytes gives 500.
				items[0] = getString(R.string.preferences_storage_internal)
						+" - \n"+
				OFRM.network_cmd.getFreeSpaceInternal()/1024L/1024L+" "+
						getString(R.string.prefs_storage_location_free)
						;
				for (int i =1;i<OFRM.free_space.length;i++){
					Long megabytes = OFRM.free_space[i]/1024L/1024L;
					String file = paths[i];
					items[i] = getString
							(R.string.preferences_storage_external)+
							" - \n"+
					megabytes.toString()+" "+
					getString(R.string.prefs_storage_location_free)
					;
				}

			storage_dialog.setTitle(R.string.preferences_storage_location_title);

			storage_dialog.setCancelable(false);




			storage_dialog.setItems(items, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog,
						int which) {


					String str_tmp_path =  "";
							// Entry 0 maps to the internal files directory rather than paths[0];
							// every other entry uses the path at the same index.
							if (which == 0 ) {
								str_tmp_path = OFRM.instance.getFilesDir().getAbsolutePath();


							} else {
								str_tmp_path = paths[which];

							}

					OFRM.Log(str_tmp_path);
					OFRM.set_files_path(str_tmp_path);

					app.save_preferences();
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Intent myIntent = new Intent(ShowLicenses.this, BaseFiles_Download.class);

					ShowLicenses.this.startActivity(myIntent);

					
				
							try {
								ShowLicenses.this.finish();
							} catch (Exception x) {

							}


				}
			});

			storage_dialog.show();


			} else {

				String str_tmp_path =  "";
				 str_tmp_path = OFRM.instance.getFilesDir().getAbsolutePath();

				OFRM.Log(str_tmp_path);
				OFRM.set_files_path(str_tmp_path);

				app.save_preferences();
				try {
					Thread.sleep(400);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Intent myIntent = new Intent(ShowLicenses.this, BaseFiles_Download.class);

				ShowLicenses.this.startActivity(myIntent);



				try {
					ShowLicenses.this.finish();
				} catch (Exception x) {

				}


			}


	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		app= ((OFRM) this.getApplication());
		ctx = getApplicationContext();
        setContentView(R.layout.firstrun);
		
		Locale locale = new Locale(OFRM.UILang);
		OFRM.Log("LOCALE: "+OFRM.UILang);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		try {
			config.setLocale(locale);
		} catch (java.lang.NoSuchMethodError nsm){
			
		}
		// Resources are updated again even though attachBaseContext already set the locale, so the
		// application object's resources also follow OFRM.UILang.
		app.getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        LicenseText = (TextView) findViewById(R.id.license);
        AcceptButton = (Button) findViewById(R.id.AcceptButton);
        DeclineButton = (Button) findViewById(R.id.DeclineButton);


        firstpress = true;

        // A null key listener keeps the license text from being edited.
        LicenseText.setClickable(false);
        LicenseText.setKeyListener(null);
        
        LicenseText.setText(R.string.text_license_app);
        AcceptButton.setText(R.string.button_accept);
        DeclineButton.setText(R.string.button_decline);




        AcceptButton.setOnClickListener(new View.OnClickListener() {

          public void onClick(View v) {

   			// The same button accepts both licenses in turn; the storage choice follows only the
   			// second press.
   			if (firstpress)
   			{
   				LicenseText.setText(R.string.text_license_map);
   	
   				firstpress = false;
   				
   			
   			}else{
   				//start the download dialog here.            
                 //tape accept:
        	   
        	   ShowLicenses.this.setContentView(R.layout.splash);

        	   //show another dialog before continuing.

 			

        	  AskForLocationAndContinue();

           }
   			

          }
        });
        
        DeclineButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
             
              AlertDialogShow();



            }
          });

}

@Override
protected void onResume() {
    super.onResume();

	// The locale is reapplied on every resume, so returning from another screen keeps OFRM.UILang
	// in force.
	app.set_ui_locale(OFRM.UILang);
	
    Locale locale = new Locale(OFRM.UILang);
	OFRM.Log("LOCALE: "+OFRM.UILang);
	Locale.setDefault(locale);
	Configuration config = new Configuration();
	config.locale = locale;
	try {
		config.setLocale(locale);
	} catch (java.lang.NoSuchMethodError nsm){
		
	}
	app.getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

}




}
