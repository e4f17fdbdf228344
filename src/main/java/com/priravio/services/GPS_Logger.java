package com.priravio.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.priravio.Main_UI;
import com.priravio.OFRM;
import com.priravio.R;
import com.priravio.classes.Core_DB;

import java.util.List;

public class GPS_Logger extends Service {

	/**
	 * These limits are read only when startLoggerService registers the listeners, so changing them
	 * through the setters affects only the next service start.
	 */
	private static long minTimeMillis = 1000;
	private static long minDistanceMeters = 1;
	/**
	 * Only the getter and setter use this value here; onLocationChanged passes every non-null fix
	 * on without checking its accuracy.
	 */
	private static float minAccuracyMeters = 40;
	private static boolean showingDebugToast = false;

	private LocationManager lm;
	private LocationListener locationListener;
	private int lastStatus = 0;

	private NotificationManager mNM;

	private final IBinder mBinder = new LocalBinder();
	
	public static final String BROADCAST_ACTION = "com.priravio.update_gps";
	OFRM app;
	Core_DB coredb;
	Intent intent;

	/**
	 * Sets the minimum time in milliseconds between location readings.
	 * Default 1 sec = 1 * 1000 
	 */
	public static void setMinTimeMillis(long minTimeMillis) {
		GPS_Logger.minTimeMillis = minTimeMillis;
	}
	public static long getMinTimeMillis() {
		return minTimeMillis;
	}

	/**
	 * Sets the minimum distance between location readings
	 * Default meters = 1
	 */
	public static void setMinDistanceMeters(long minDistanceMeters) {
		GPS_Logger.minDistanceMeters = minDistanceMeters;
	}
	public static long getMinDistanceMeters() {
		return minDistanceMeters;
	}

	/**
	 * Ignore location readings less accurate than this (in meters).
	 * Default 40.
	 */
	public static float getMinAccuracyMeters() {
		return minAccuracyMeters;
	}

	public static void setMinAccuracyMeters(float minAccuracyMeters) {
		GPS_Logger.minAccuracyMeters = minAccuracyMeters;
	}

	public static void setShowingDebugToast(boolean showingDebugToast) {
		GPS_Logger.showingDebugToast = showingDebugToast;
	}

	public static boolean isShowingDebugToast() {
		return showingDebugToast;
	}
	
	 /**
     * Periodically checks whether any of the app's tasks is still running;
     * once none is, the logging service is shut down and rescheduling stops.
     */
    Runnable checkTask = new Runnable() {
        public void run() {
            boolean active = checkTaskActive();
            if (active)
                checkTaskHandler.postDelayed(this, 5000);
        }
    };
    private Handler checkTaskHandler = new Handler();
    
    
    
    /**
     * Class for clients to access.
     */
    public class LocalBinder extends Binder {
    	GPS_Logger getService() {
            return GPS_Logger.this;
        }
    }
	
	/**
	 * Returns false only when the running-task list is non-empty and has no top activity whose
	 * class name contains "com.priravio"; in that case it also stops updates and the service. An
	 * empty list or any thrown error counts as active, so the check keeps repeating.
	 */
	private boolean checkTaskActive(){
		boolean ret = false;
		boolean appFound = false;
	    try {
	        ActivityManager activityManager = (ActivityManager) getSystemService( Context.ACTIVITY_SERVICE );
	        ret = true;
            // Looks at no more than 50 tasks, so an app task beyond the first 50 would be treated
            // as gone.
            List<ActivityManager.RunningTaskInfo> pids = activityManager.getRunningTasks(50);
            if (!pids.isEmpty()) {
                ret = true;
               
                int x = 0;
                while (x < pids.size()) {
                    ActivityManager.RunningTaskInfo info = pids.get(x);
                    if (info.topActivity != null) {
                	
                        if (info.topActivity.getClassName().contains("com.priravio")) {
                            appFound = true;
                            break;
                        }
                    }
                    x++;
                }
                
                
                if (!appFound) {
                    Log.i("GPS_Logger","The main task has been killed!");
                	 shutdownLoggerService();
                     stopSelf();
                     ret = false;
                }
            }
	    } catch (Throwable t) {
	        ret = true;
	    }
	    return ret;
	}
	
	/**
	 * Both GPS and network providers feed the same listener, so fixes from the two sources arrive
	 * mixed together in process_track_logging.
	 */
	private void startLoggerService(){
		lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		locationListener = new MyLocationListener();
		lm.requestLocationUpdates(   LocationManager.GPS_PROVIDER,
				GPS_Logger.minTimeMillis, GPS_Logger.minDistanceMeters, locationListener);
		
		lm.requestLocationUpdates(  LocationManager.NETWORK_PROVIDER,
				GPS_Logger.minTimeMillis, GPS_Logger.minDistanceMeters, locationListener);
		
		Log.i("GPS_Logger","logging service started.");
		}
	
	private void shutdownLoggerService(){
		// The null check covers a shutdown that runs before onCreate has set lm; the same stop can
		// also run twice, from onTaskRemoved and then onDestroy.
		if (lm != null) lm.removeUpdates(locationListener);
		Log.i("GPS_Logger","logging service stopped.");
		if(mNM!= null) mNM.cancel(R.string.local_service_started);
	} 
	@Override
	public void onCreate() {
		super.onCreate();
		
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        intent = new Intent(BROADCAST_ACTION); 
        app = (OFRM) getApplication();
       
		// Updates are requested before the notification appears and before the first task check is
		// posted, so logging starts at once.
		startLoggerService();     
        showNotification();
        checkTaskHandler.postDelayed(checkTask, 5000);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    
	   
	    // START_STICKY asks the system to restart the service after it is killed; onCreate then
	    // registers the listeners again.
	    return START_STICKY;
	}

	@Override
	public void onDestroy() {
		checkTaskHandler.removeCallbacks(checkTask);
		shutdownLoggerService();
		super.onDestroy();
	}
	
	@Override
    public void onTaskRemoved(Intent rootIntent) {
		 Log.e("priravio", "ClearFromRecentService");
		 shutdownLoggerService();
         stopSelf();
    }
	
	/**
     * Show a notification while this service is running.
     */
    private void showNotification() {
        // The same text is used for the ticker and the notification
        CharSequence text = getText(R.string.local_service_started);

        // Set the icon, scrolling text and timestamp
        Notification notification = new Notification(R.drawable.gpslogger16, text,
                System.currentTimeMillis());

        PendingIntent contentIntent = PendingIntent.getService(this, 0,
                new Intent(this, GPS_Logger.class), 0);
        notification.contentIntent = contentIntent;

        // Send the notification.
        // The string id serves as a unique number; it is used later to cancel.
        mNM.notify(R.string.local_service_started, notification);
    }

	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class MyLocationListener implements LocationListener
	{
		@Override
		public void onLocationChanged(Location loc)
		{
			if (loc == null) return;
			Main_UI.process_track_logging(loc);
				
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			if(showingDebugToast)Toast.makeText(getBaseContext(), "onProviderDisabled: " + provider, Toast.LENGTH_SHORT).show();
	
		}

		@Override
		public void onProviderEnabled(String provider)
		{
			if(showingDebugToast)Toast.makeText(getBaseContext(), "onProviderEnabled: " + provider, Toast.LENGTH_SHORT).show();

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			String showStatus = null;
			if (status == LocationProvider.AVAILABLE)
			showStatus = "Available";
			if (status == LocationProvider.TEMPORARILY_UNAVAILABLE)
			showStatus = "Temporarily Unavailable";
			if (status == LocationProvider.OUT_OF_SERVICE)
			showStatus = "Out of Service";
			// Compared against the last status from any provider, because both providers share
			// lastStatus; a status other than the three known ones shows "new status: null".
			if (status != lastStatus && showingDebugToast) {
			Toast.makeText(getBaseContext(),
			"new status: " + showStatus, Toast.LENGTH_SHORT).show();
			}
			lastStatus = status;
		
		}
	}
	
	

}
