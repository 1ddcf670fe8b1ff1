package com.cynorio;

import android.app.Activity;

/**
 * Told of BaseActivity's lifecycle; keeps the activity that is in front, or null.
 */
public class ActivityLifecycleObserver {

    private Activity resumedActivity;

    public void onActivityCreated(Activity activity) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
        resumedActivity = activity;
    }

    public void onActivityPaused(Activity activity) {
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    public Activity getResumedActivity() {
        return resumedActivity;
    }
}
