package com.cynorio;

import android.app.Activity;

/**
 * BaseActivity reports its lifecycle here; the app keeps no state from it.
 */
public class ActivityLifecycleObserver {

    /**
     * All callbacks are empty, so the observer holds no activity reference and cannot keep one
     * alive.
     */
    public void onActivityCreated(Activity activity) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivityDestroyed(Activity activity) {
    }
}
