/*
 * Registers itself for updates from each location provider enabled at construction and writes
 * every fix into the shared static Constants.lastValidLocation, which keeps the last value until a
 * newer fix replaces it. Updates are delivered on the main thread's looper, whichever thread
 * builds the service.
 */
package com.briretix.hr.worktimemobilelan.services;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.briretix.hr.worktimemobilelan.utils.Constants;

/**
 * Listens to every enabled location provider and keeps Constants.lastValidLocation at the latest
 * fix, as "latitude,longitude".
 */
public class GpsService implements LocationListener {

    /**
     * Both are hints to the providers: updates no more often than every 60 s and not for moves
     * under 10 m.
     */
    private static final long MIN_TIME_MILLIS = 60000L;
    private static final float MIN_DISTANCE_METERS = 10f;

    public GpsService(Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Only providers enabled now are used; a provider enabled later is not picked up,
            // since onProviderEnabled does nothing.
            for (String provider : locationManager.getProviders(true)) {
                locationManager.requestLocationUpdates(provider, MIN_TIME_MILLIS, MIN_DISTANCE_METERS, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // without the location permission no location is sent
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Double concatenation uses Java's default form, so 48.1 and 11.5 become "48.1,11.5";
        // values below 0.001 in size print with an exponent.
        Constants.lastValidLocation = location.getLatitude() + "," + location.getLongitude();
    }

    // Older Android versions have no defaults for these three; nothing here needs them.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
