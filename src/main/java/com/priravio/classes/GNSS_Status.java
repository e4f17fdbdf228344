/*
 * Tracks how many satellites are visible and how many are used in the fix, with per-satellite
 * identifiers and signal strengths in public fields. On Android R and later the constructor
 * registers a GnssStatus callback that rewrites all four fields on every update.
 * onGpsStatusChanged refills them from the older GpsStatus API at most once every five seconds,
 * but this class registers only the callback. The two lists are index-aligned, so sat_names[i] and
 * sat_signal[i] describe the same satellite. GPS_Listener_stop ends the callback registration.
 */
package com.priravio.classes;

import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import com.priravio.OFRM;

import java.util.ArrayList;

public class GNSS_Status implements GpsStatus.Listener {
    public int satellites = 0;
    public int satellitesInFix = 0;
    public ArrayList<String> sat_names = new ArrayList<>();
    public ArrayList<Float> sat_signal = new ArrayList<>();
    long lastTime = 0;
    Context ctx;
    LocationManager locationManager;
    OFRM app ;
    private android.location.GnssStatus.Callback mStatusCallback = new android.location.GnssStatus.Callback() {

        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            Log.d(OFRM.TAG, "GNSS Status: " + status.getSatelliteCount() + " satellites.");
            if (status != null) {
                    // gps tracker up
                int i=0;
                // The count comes straight from the status, and indices 0 to count-1 are examined.
                // Counters and lists are reset first, so they reflect only the latest update.
                satellites = status.getSatelliteCount();
                satellitesInFix = 0;
                sat_names.clear();
                sat_signal.clear();

                while (i < satellites) {
                    if (status.usedInFix(i))
                        satellitesInFix++;
                    // Antenna C/N0 in dB-Hz; on this path it replaces the SNR value used by the
                    // older listener.
                    sat_signal.add( status.getCn0DbHz(i));
                    sat_names.add(String.valueOf(status.getSvid(i)));
                    i++;
                }
            }
        }
        @Override
        public void onFirstFix(int ttffMillis) {
            // A fix has been acquired.
        }
        @Override
        public void onStarted() {
            // GNSS system has started.
        }
        @Override
        public void onStopped() {
            // GNSS system has stopped.
        }
    };
    public GNSS_Status (Context _ctx){
        ctx=_ctx;
        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        OFRM.Log("SDK VERSION: "+android.os.Build.VERSION.SDK_INT);
        // Below Android R no callback is registered, and the fields keep their initial zero and
        // empty values.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
            locationManager.registerGnssStatusCallback(mStatusCallback);

    }
    public void  GPS_Listener_stop(){
        // Uses the same SDK check as the constructor, so it unregisters only what the constructor
        // registered.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
            locationManager.unregisterGnssStatusCallback(mStatusCallback);
    }
    @Override
    public void onGpsStatusChanged(int event) {
        long tmp_time = System.currentTimeMillis();
        // With lastTime starting at 0 the first event always passes. A later event within 5000 ms
        // of the last accepted one, for example 3 s after it, is ignored.
        if ((tmp_time - lastTime) > 5000) {
            lastTime = tmp_time;
                    if (locationManager.getGpsStatus(null) != null) {
                        // gps tracker up
                        GpsStatus status = locationManager.getGpsStatus(null);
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
