/*
 * Builds a generic OK/Cancel dialog. The message travels in the arguments bundle, while the OK
 * action is a plain field. Callers use newInstance, then setMessage and
 * setPositiveButtonClickListener, then show. setMessage depends on the bundle that newInstance
 * attaches.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.cynorio.utils.Utils;

/**
 * A question with OK and Cancel; OK runs the positive button listener. The listener is not kept
 * across recreation, so OK then only closes the dialog.
 */
public class AlertDialogFragment extends BaseDialogFragment {
    private static final String ARG_MESSAGE = "arg_message";

    /**
     * Held only in memory, unlike the message in the arguments.
     */
    private DialogInterface.OnClickListener positiveButtonClickListener;

    public static AlertDialogFragment newInstance() {
        AlertDialogFragment fragment = new AlertDialogFragment();
        // An empty bundle is attached up front so setMessage has somewhere to write; a fragment
        // made with the bare constructor has none.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void setMessage(String message) {
        // Must be called before the dialog is created, because onCreateDialog reads the message
        // only once.
        getArguments().putString(ARG_MESSAGE, message);
    }

    public void setPositiveButtonClickListener(DialogInterface.OnClickListener listener) {
        positiveButtonClickListener = listener;
    }

    public void show(FragmentActivity activity) {
        Utils.showDialog(this, activity.getSupportFragmentManager());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, positiveButtonClickListener)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
