/*
 * Wraps the Android location service: it registers itself for GPS and network updates, keeps the
 * best fix seen so far and forwards each accepted fix to change listeners. Each incoming fix is
 * wrapped in a GPSLocation and compared with LocationUtils.isBetterLocation against the last
 * accepted one. Turning off the GPS provider is reported to a separate list of GPS-disable
 * listeners. startUpdates and stopUpdates are paired through the mUpdatesRequested flag, and the
 * listener lists are guarded by the instance lock.
 */
package com.cynorio.location;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;

import com.cynorio.App;

import java.util.ArrayList;
import java.util.List;

/**
 * Менеджер взаимодействия с локациями.
 * Обработчик изменения локации, событий отключения gps/provider-а локации.
 */
public class LocationManager implements LocationListener {
    /**
     * UPDATE_INTERVAL works out to 1000 * 0 = 0 ms; with a displacement of 0 m, providers are
     * asked for fixes as often as they can deliver them.
     */
    public static final int UPDATE_INTERVAL_IN_SECONDS = 0;
    /**
     * Constants for location update parameters
     */
    // Milliseconds per second
    private static final int MILLISECONDS_PER_SECOND = 1000;
    // The update interval
    private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND *
            UPDATE_INTERVAL_IN_SECONDS;
    // Minimum distance between updates
    private static final float SMALLEST_DISPLACEMENT = 0;

    private List<LocationChangeListener> mLocationChangeListeners = new ArrayList<>();
    private List<GpsDisableListener> mGpsDisableListeners = new ArrayList<>();
    /*
     * Flag that indicates if a request is underway.
     */
    private boolean mUpdatesRequested;

    /**
     * Set once at construction from whether the device has the provider at all, not whether it is
     * enabled.
     */
    private final boolean mHasGpsProvider;
    private final boolean mHasNetworkProvider;

    private final android.location.LocationManager mLocationManager;
    private App app;
    private static final String TAG = LocationManager.class.getSimpleName();
    /**
     * The last fix that passed isBetterLocation; null until the first update arrives.
     */
    private Location lastLocation;

    public LocationManager(App app) {
        this.app = app;
        mLocationManager = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        mHasGpsProvider = mLocationManager.getProvider(android.location.LocationManager.GPS_PROVIDER) != null;
        mHasNetworkProvider = mLocationManager.getProvider(android.location.LocationManager.NETWORK_PROVIDER) != null;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Queries the system directly, so the result can differ from getLastLocation, which holds only
     * fixes this object accepted.
     */
    public Location getLastGpsLocation() {
        return mLocationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
    }

    public Location getLastNetworkLocation() {
        return mLocationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
    }

    public void startUpdates() {
        startUpdates(UPDATE_INTERVAL);
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public void startUpdates(long period) {
        // The flag stops a second call from registering this listener again, and a new period has
        // no effect until stopUpdates runs.
        if (!mUpdatesRequested) {
            if (mHasGpsProvider) {
                mLocationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, period, SMALLEST_DISPLACEMENT, this);
            }
            if (mHasNetworkProvider) {
                mUpdatesRequested = true;
                mLocationManager.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER, period, SMALLEST_DISPLACEMENT, this);
            }
            // Set even when neither provider exists, so stopUpdates will still clear it.
            mUpdatesRequested = true;
        }
    }

    public void stopUpdates() {
        if (mUpdatesRequested) {
            if (mHasGpsProvider || mHasNetworkProvider) {
                // removeUpdates removes this listener from every provider in one call, so GPS and
                // network need no separate calls.
                mLocationManager.removeUpdates(this);
            }
            mUpdatesRequested = false;
        }
    }

    @Override
    public void onLocationChanged(Location rawLocation) {
        Location location = new GPSLocation(rawLocation);
        // A null lastLocation always passes, so the first fix is accepted; GPS fixes are also
        // always accepted, while other fixes are judged by age and accuracy.
        if (LocationUtils.isBetterLocation(location, lastLocation)) {
            // Listeners run before lastLocation is replaced, so a listener that calls
            // getLastLocation still sees the previous fix.
            notifyLocationChangeListeners(location);
            lastLocation = location;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        //нет обработки
    }

    @Override
    public void onProviderEnabled(String provider) {
        //нет обработки
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Only the GPS provider is reported; turning off the network provider notifies no
        // listener.
        if (provider.equals(android.location.LocationManager.GPS_PROVIDER)) {
            notifyGpsDisableListeners();
        }
    }

    /**
     * Listeners run while the lock is held, so add and remove calls from other threads wait until
     * notification finishes.
     */
    public synchronized void notifyGpsDisableListeners() {
        for (GpsDisableListener gpsDisableListener : mGpsDisableListeners) {
            gpsDisableListener.onGpsDisabled();
        }
    }

    public synchronized void notifyLocationChangeListeners(Location location) {
        for (LocationChangeListener locationChangeListener : mLocationChangeListeners) {
            locationChangeListener.onLocationChanged(location);
        }
    }

    public synchronized void addLocationChangeListener(LocationChangeListener locationChangeListener) {
        mLocationChangeListeners.add(locationChangeListener);
    }

    public synchronized void removeLocationChangeListener(LocationChangeListener locationChangeListener) {
        mLocationChangeListeners.remove(locationChangeListener);
    }

    public synchronized void addGpsDisableListener(GpsDisableListener gpsDisableListener) {
        mGpsDisableListeners.add(gpsDisableListener);
    }

    public synchronized void removeGpsDisableListener(GpsDisableListener gpsDisableListener) {
        mGpsDisableListeners.remove(gpsDisableListener);
    }

    /**
     * Интерфейс обработчика выключения gps
     */
    public interface GpsDisableListener {
        void onGpsDisabled();
    }

    /**
     * Интерфейс обработчика изменения локаций
     */
    public interface LocationChangeListener {
        void onLocationChanged(Location location);
    }
}
