/*
 * Shows the package's version name on a button and, when that button is tapped, opens a dialog
 * listing local versions of in-app features. onCreate reads the version from the package manager,
 * then attaches the click listener, which reads the shared static OFRM.iapp sku list and
 * OFRM.dbVersion each time it runs. Restoring instance state reloads preferences through the
 * application object.
 */
package com.priravio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class About extends Activity {
    /**
     * Set in onCreate, which runs before onRestoreInstanceState, so app is non-null when
     * preferences are reloaded there.
     */
    OFRM app;
    Button tv_About;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        app= (OFRM) getApplication();
        tv_About = (Button) this.findViewById(R.id.about_version);

            Context context = getApplicationContext();
            PackageManager manager = context.getPackageManager();
            String pkgName = context.getPackageName();
            // Kept as the label if the package lookup throws NameNotFoundException, giving
            // "PriraVio: not available".
            String version = "not available";
            try {
                version = manager.getPackageInfo(pkgName, 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            tv_About.setText("PriraVio: " + version);


        tv_About.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder con = new AlertDialog.Builder(About.this);
                con.setTitle(R.string.about_versions);
                //List local versions of the in-app features; the first entry shows the basemap version
                ListView lv = new ListView(About.this);
                List<String> skuList_string = new ArrayList<String>();
                for (int i=0; i < OFRM.iapp.skuList.size();i++){
                    String version= OFRM.iapp.getLocalFeatureVersion(
                            OFRM.DefaultDomain, OFRM.iapp.skuList.get(i).skuId);
                    // Index 0 shows OFRM.dbVersion with the basemap label instead of the looked-up
                    // version, so the first sku's local version is fetched but not displayed.
                    if (i==0){
                        skuList_string.add(OFRM.dbVersion + ": "+ getString(R.string.about_basemap));
                    }
                    else{
                        // Features whose local version is empty are skipped, so the list can be
                        // shorter than skuList; three skus with the third returning "" give two
                        // rows.
                        if (version.length()>0){
                            skuList_string.add(
                                    version +": " + OFRM.iapp.skuList.get(i).title );
                        }
                    }
                }
                String[] listContent = skuList_string
                    .toArray(new String[skuList_string.size()]);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        About.this, android.R.layout.simple_list_item_1,
                        android.R.id.text1, listContent);

                lv.setAdapter(adapter);

                con.setView(lv);
                AlertDialog alert = con.create();
                alert.show();
             }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reloads preferences after the system restores state; onSaveInstanceState adds nothing of
        // its own to the bundle.
        app.load_preferences();
    }

}
