package com.cynorio.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * One activity's binding to MainService, from bindService() to unbindService().
 */
public class ServiceConnection implements android.content.ServiceConnection {

    private final Activity activity;
    private boolean bound;

    public ServiceConnection(Activity activity) {
        this.activity = activity;
    }

    /**
     * Starts the service as well, so that it outlives the screens until a StopEvent.
     */
    public void bindService() {
        Intent intent = new Intent(activity, MainService.class);
        // Started as well as bound, since a service that is only bound ends when the last screen
        // unbinds.
        activity.startService(intent);
        // bindService's result is kept so that unbindService runs only for a binding that exists.
        bound = activity.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public void unbindService() {
        if (bound) {
            // Cleared first, so a second call does nothing.
            bound = false;
            activity.unbindService(this);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
