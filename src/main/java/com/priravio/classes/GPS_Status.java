/*
 * Tracks the visible satellites and those used in the fix through the older GpsStatus listener
 * API, exposing counts, PRNs and SNR values in public fields. The constructor registers the object
 * with the LocationManager at once, and GPS_Listener_stop removes it. In between, status events
 * refresh the fields at most once every five seconds.
 */
package com.priravio.classes;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;

import com.priravio.OFRM;

import java.util.ArrayList;

public class GPS_Status implements GpsStatus.Listener {
    public int satellites = 0;
    public int satellitesInFix = 0;
    public ArrayList<String> sat_names = new ArrayList<>();
    public ArrayList<Float> sat_signal = new ArrayList<>();
    long lastTime = 0;
    Context ctx;
    LocationManager locationManager;
    OFRM app ;
    public GPS_Status (Context _ctx){
        ctx=_ctx;
        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        locationManager.addGpsStatusListener(this);
    }
    public void  GPS_Listener_stop(){
        locationManager.removeGpsStatusListener(this);
    }
    @Override
    public void onGpsStatusChanged(int event) {
        long tmp_time = System.currentTimeMillis();
        if ((tmp_time - lastTime) > 5000) {
            lastTime = tmp_time;
                    if (locationManager.getGpsStatus(null) != null) {
                        // gps tracker up
                        GpsStatus status = locationManager.getGpsStatus(null);
                        // Counters and lists are reset, then rebuilt over the same iteration, so
                        // sat_names and sat_signal stay index-aligned and satellites equals their
                        // size.
                        Iterable<GpsSatellite> sats = status.getSatellites();
                        satellites = 0;
                        satellitesInFix = 0;
                        sat_names.clear();
                        sat_signal.clear();
                        for (GpsSatellite sat : sats) {
                            if (sat.usedInFix())
                                satellitesInFix++;
                            satellites++;
                            sat_signal.add(sat.getSnr());
                            sat_names.add(String.valueOf(sat.getPrn()));
                        }
                    }
                }

    }
}
