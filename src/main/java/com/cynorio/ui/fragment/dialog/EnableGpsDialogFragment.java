/*
 * Shows a prompt whose only button opens the system location settings. Because the settings screen
 * covers the app, the GPS check sits in onResume: each time the fragment resumes it asks
 * LocationUtils whether GPS is on and dismisses itself if it is.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.cynorio.R;
import com.cynorio.location.LocationUtils;
import com.cynorio.utils.Utils;

/**
 * Asks the driver to turn GPS on and opens the location settings; closes itself once GPS is on.
 */
public class EnableGpsDialogFragment extends BaseDialogFragment {
    public static EnableGpsDialogFragment newInstance() {
        return new EnableGpsDialogFragment();
    }

    public static void show(FragmentActivity activity) {
        EnableGpsDialogFragment fragment = newInstance();
        // Set only on this path, so Back cannot close the dialog; a fragment obtained from
        // newInstance alone stays cancelable.
        fragment.setCancelable(false);
        Utils.showDialog(fragment, activity.getSupportFragmentManager());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_enable_gps_title)
                .setMessage(R.string.dialog_enable_gps_message)
                .setPositiveButton(R.string.dialog_enable_gps_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system screen for location sources; the app resumes when the
                        // driver comes back from it.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the settings with GPS on: whichever instance is showing goes away.
        if (LocationUtils.isGpsEnabled(getActivity())) {
            dismiss();
        }
    }
}
