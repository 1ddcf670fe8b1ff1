package com.cynorio.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.cynorio.App;

/**
 * Keeps the app running while the driver works; started and bound by the screens
 * (ServiceConnection), stopped by a StopEvent on the app's EventBus.
 */
public class MainService extends Service {

    private final IBinder binder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        ((App) getApplication()).getEventBus().register(this);
    }

    @Override
    public void onDestroy() {
        ((App) getApplication()).getEventBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void onEvent(StopEvent event) {
        // A started service that is still bound stays until its last screen unbinds.
        stopSelf();
    }

    public static class StopEvent {
    }
}
