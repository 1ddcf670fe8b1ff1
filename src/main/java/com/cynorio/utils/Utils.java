package com.cynorio.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.Toast;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    static final String YANDEX_TAXIMETER_PACKAGE = "ru.yandex.taximeter";
    static final String UBER_DRIVER_PACKAGE = "com.ubercab.driver";
    static final String GETT_DRIVER_PACKAGE = "com.gettaxi.dbx.android";

    /**
     * Safe from any thread: the toast is shown on the UI thread.
     */
    public static void makeToast(final Context context, final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs at once when called on the UI thread, else posts to it, like Activity.runOnUiThread.
     */
    public static void runOnUiThread(Runnable runnable) {
        // A thread without a looper gets null from myLooper, so its runnable is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            // Runnables posted from one thread run in the order they were posted.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Shows the dialog under its class name as tag, unless a dialog with that tag is already
     * added, so repeated calls do not stack copies.
     */
    public static void showDialog(DialogFragment dialog, FragmentManager fragmentManager) {
        // The tag is the class name, so any instance of the same dialog class counts as already
        // shown.
        String tag = dialog.getClass().getName();
        if (fragmentManager.findFragmentByTag(tag) == null) {
            dialog.show(fragmentManager, tag);
        }
    }

    public static void launchYandexTaximeter(Activity activity) {
        launchApp(activity, YANDEX_TAXIMETER_PACKAGE);
    }

    public static void launchUberDriver(Activity activity) {
        launchApp(activity, UBER_DRIVER_PACKAGE);
    }

    public static void launchGettDriver(Activity activity) {
        launchApp(activity, GETT_DRIVER_PACKAGE);
    }

    /**
     * Starts the installed app, or opens its store page when it is not installed.
     */
    private static void launchApp(Activity activity, String packageName) {
        // This is null when the package is not installed or has no launcher activity.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            // The market: link needs an app that handles it. Without one, startActivity throws,
            // and the exception is caught below.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The failure is only logged, and the user sees nothing.
            Log.w(TAG, "Cannot start " + packageName, e);
        }
    }
}
