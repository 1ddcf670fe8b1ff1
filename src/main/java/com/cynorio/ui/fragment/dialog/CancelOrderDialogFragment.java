/*
 * Reads all reject reasons from the local table when the dialog is built. It either lists them or,
 * when there are none, asks a plain OK/Cancel question. Both paths end in cancelOrder, which sends
 * a CancelOrderPacket through the app's client with the order id from the arguments and the chosen
 * reason code.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.activeandroid.query.Select;
import com.cynorio.R;
import com.cynorio.db.RejectReason;
import com.cynorio.socket.packet.CancelOrderPacket;
import com.cynorio.utils.Utils;

import java.util.List;

/**
 * Lets the driver cancel an order (arg: the server order id) with one of the reasons from the
 * config; with no reasons configured it asks once and sends the plain driver reject.
 */
public class CancelOrderDialogFragment extends BaseDialogFragment {
    private static final String ARG_ORDER_ID = "arg_order_id";

    /**
     * Returns the shown fragment so the caller can keep a handle on it.
     */
    public static DialogFragment show(FragmentManager fragmentManager, int orderId) {
        CancelOrderDialogFragment fragment = new CancelOrderDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ORDER_ID, orderId);
        fragment.setArguments(args);
        Utils.showDialog(fragment, fragmentManager);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fetched fresh each time the dialog is created, in the table's query order.
        final List<RejectReason> reasons = new Select().from(RejectReason.class).execute();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_cancel_order_title)
                .setNegativeButton(android.R.string.cancel, null);
        if (reasons.isEmpty()) {
            builder.setMessage(R.string.dialog_cancel_order_confirm)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Fixed reason code used when no reasons are configured.
                            cancelOrder(CancelOrderPacket.REASON_DRIVER_REJECT);
                        }
                    });
        } else {
            String[] items = new String[reasons.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = reasons.get(i).name;
            }
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the tapped item's index and matches reasons because items were
                    // filled in the same order; the stored reasonId is narrowed to a byte to fit
                    // the packet.
                    cancelOrder((byte) reasons.get(which).reasonId);
                }
            });
        }
        return builder.create();
    }

    private void cancelOrder(byte reasonId) {
        // The order id is read from the arguments at send time, so it survives recreation of the
        // fragment.
        app.getClient().send(new CancelOrderPacket(getArguments().getInt(ARG_ORDER_ID), reasonId));
    }
}
