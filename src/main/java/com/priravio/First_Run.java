/*
 * Runs at first launch. It applies the stored UI language, then asks the user to choose one from a
 * list dialog that cannot be dismissed. After a choice it opens ShowLicenses and finishes.
 * onResume and onConfigurationChanged apply the same locale to the application resources again, so
 * strings keep the chosen language. The other helpers either save preferences and move on to
 * ShowLicenses, or show a license-refused message whose OK closes the activity.
 */
package com.priravio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Locale;

public class First_Run extends Activity {
	Context ctx;

	OFRM app;
		
	Boolean firstpress = true;
	
	/**
	 * The dialog cannot be cancelled, so the only way out is OK, which finishes the activity.
	 */
	void AlertDialogShow(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.text_license_not_accepted)
		.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try{
					finish();
				}catch(Exception e){}
			}
		});
		builder.setCancelable(false);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
		// Applies app.UILang rather than newConfig's locale, so a rotation or system change does
		// not switch the app's language.
		String localeString = app.UILang;
		
        // Builds the locale from a code such as "bg". An empty code gives a locale with no
        // language.
        Locale locale = new Locale(localeString);
        OFRM.Log("LOCALE: " + localeString);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        
        try {
            // setLocale is missing on older platforms. The config.locale assignment above already
            // covers them.
            config.setLocale(locale);
        } catch (NoSuchMethodError npse) {
        }
                
        // Updates the application's resources, so strings loaded through app appear in the chosen
        // language.
        app.getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());	    
	}

	void AskForLocationAndContinue() {
					
		// Saves preferences before leaving. The 400 ms sleep then blocks the calling thread.
		app.save_preferences();
		
		try {
			Thread.sleep(400);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		Intent i = new Intent(this,ShowLicenses.class);
		startActivity(i);
		
		try{
			finish();
		}catch(Exception e){};
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (OFRM)this.getApplication();
		ctx = this;

		setContentView(R.layout.firstrun);

		{
    		// Applies the stored language before the dialog is built, so its surrounding UI uses
    		// it.
    		String localeString = app.UILang;
    		
            Locale locale = new Locale(localeString);
            OFRM.Log("LOCALE: " + localeString);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            
            try {
                config.setLocale(locale);
            } catch (NoSuchMethodError npse) {
            }
                    
            app.getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
		
		firstpress = OFRM.First_run;
		
        // Determine first language
        
        final CharSequence[] items = { " English ", " Български ", " Français ", " Deutsch ", " Español ", " Italiano ", " Türkçe " };
        
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        // The dialog cannot be cancelled and, below, cannot be dismissed by an outside touch, so
        // the user must pick a language.
        builder.setCancelable(false);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	switch (item) {
				case 0:
	            	app.set_ui_locale("en");
					break;
				case 1:
	            	app.set_ui_locale("bg");
					break;
				case 2:
	            	app.set_ui_locale("fr");
					break;
				case 3:
	            	app.set_ui_locale("de");
					break;
				case 4:
	            	app.set_ui_locale("es");
					break;
				case 5:
	            	app.set_ui_locale("it");
					break;
				case 6:
	            	app.set_ui_locale("tr");
					break;
				default:
	            	// Not reachable from the seven items. An empty code yields a locale with no
	            	// language.
	            	app.set_ui_locale("");
					break;
				}

				
        		// Reads app.UILang again after set_ui_locale and applies it the same way as
        		// onCreate.
        		String localeString = app.UILang;
        		
                Locale locale = new Locale(localeString);
                OFRM.Log("LOCALE: " + localeString);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                
                try {
                    config.setLocale(locale);
                } catch (NoSuchMethodError npse) {
                }
                        
                app.getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            	
        		try {
	        		Intent i = new Intent(First_Run.this,ShowLicenses.class);
	        		First_Run.this.startActivity(i);
	        		// Finishing here means Back from the licenses screen does not return to the
	        		// language list.
	        		First_Run.this.finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

        // Passes the current language back through set_ui_locale before applying it to the
        // resources.
        app.set_ui_locale(app.UILang);
        
		String localeString = app.UILang;
		
        Locale locale = new Locale(localeString);
        OFRM.Log("LOCALE: " + localeString);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        
        try {
            config.setLocale(locale);
        } catch (NoSuchMethodError npse) {
        }
                
        app.getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        
	}
	
}
