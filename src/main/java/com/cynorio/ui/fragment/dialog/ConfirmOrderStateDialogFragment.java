/*
 * Builds a confirmation dialog whose title is the caller's text and which, on OK, sends an
 * OrderStatePacket through the app's client. The order id, state and text all travel in the
 * arguments bundle, so the dialog is rebuilt the same way after recreation.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.cynorio.R;
import com.cynorio.socket.packet.OrderStatePacket;
import com.cynorio.utils.Utils;

/**
 * Asks before an order state is sent; the text is the label of the button that was pressed. OK
 * sends the state for the server order id.
 */
public class ConfirmOrderStateDialogFragment extends BaseDialogFragment {
    private static final String ARG_ORDER_ID = "arg_order_id";
    private static final String ARG_STATE = "arg_state";
    private static final String ARG_TEXT = "arg_text";

    public static void show(FragmentActivity activity, int orderId, byte state, String text) {
        ConfirmOrderStateDialogFragment fragment = new ConfirmOrderStateDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ORDER_ID, orderId);
        args.putByte(ARG_STATE, state);
        args.putString(ARG_TEXT, text);
        fragment.setArguments(args);
        Utils.showDialog(fragment, activity.getSupportFragmentManager());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Captured as final so the click listener reads the same bundle that built the dialog.
        final Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TEXT))
                .setMessage(R.string.dialog_confirm_state_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel sends nothing; only this OK path produces a packet.
                        app.getClient().send(new OrderStatePacket(args.getInt(ARG_ORDER_ID), args.getByte(ARG_STATE)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
