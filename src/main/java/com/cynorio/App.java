/*
 * Builds every shared component once in onCreate and hands each out through a getter, so the rest
 * of the app reaches them through the Application object. Construction order matters:
 * LocationManager is created before Taximeter, which takes it. Location updates are started next.
 * The taximeter is restored last, once all parts exist. Every getter returns null until onCreate
 * has run.
 */
package com.cynorio;

import android.app.Application;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.cynorio.http.RequestManager;
import com.cynorio.location.LocationManager;
import com.cynorio.notification.SoundManager;
import com.cynorio.order.OrderAcceptManager;
import com.cynorio.order.OrderReminder;
import com.cynorio.socket.PacketDispatcher;
import com.cynorio.socket.SocketClient;
import com.cynorio.taximeter.Taximeter;

import de.greenrobot.event.EventBus;

/**
 * Creates the app's parts once and hands them out. The client connects only when the sign-in asks
 * it to (SocketClient.connect()).
 */
public class App extends Application {

    private static final String TAG = App.class.getSimpleName();

    private Preferences preferences;
    private EventBus eventBus;
    private SocketClient client;
    private PacketDispatcher dispatcher;
    private LocationManager locationManager;
    private Taximeter taximeter;
    private OrderAcceptManager orderAcceptManager;
    private OrderReminder orderReminder;
    private SoundManager soundManager;
    private RequestManager requestManager;
    private ActivityLifecycleObserver activityLifecycleObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        // ActiveAndroid has to be initialized before any Model class is queried or saved, so this
        // runs before any component below is created.
        ActiveAndroid.initialize(this);
        preferences = new Preferences(this);
        // A private EventBus instance, separate from EventBus.getDefault(), so components share
        // events only if they post to and register on the bus from getEventBus().
        eventBus = new EventBus();
        activityLifecycleObserver = new ActivityLifecycleObserver();
        requestManager = new RequestManager();
        soundManager = new SoundManager(this);
        locationManager = new LocationManager(this);
        // The Taximeter receives the LocationManager built on the line above, so the order of
        // these two constructions cannot be swapped.
        taximeter = new Taximeter(this, locationManager);
        orderAcceptManager = new OrderAcceptManager(this);
        orderReminder = new OrderReminder(this);
        dispatcher = new PacketDispatcher(this);
        client = new SocketClient(this);
        // startUpdates can throw SecurityException when the location permission is missing.
        // Catching it here lets onCreate finish and still reach taximeter.restore().
        try {
            locationManager.startUpdates();
        } catch (SecurityException e) {
            // Without the location permission the app runs on, with no fixes.
            Log.w(TAG, "No location updates: " + e);
        }
        // Runs whether or not location updates started, after every component the taximeter might
        // use has been created.
        taximeter.restore();
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public SocketClient getClient() {
        return client;
    }

    public PacketDispatcher getDispatcher() {
        return dispatcher;
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public Taximeter getTaximeter() {
        return taximeter;
    }

    public OrderAcceptManager getOrderAcceptManager() {
        return orderAcceptManager;
    }

    public OrderReminder getOrderReminder() {
        return orderReminder;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public RequestManager getRequestManager() {
        return requestManager;
    }

    public ActivityLifecycleObserver getActivityLifecycleObserver() {
        return activityLifecycleObserver;
    }
}
