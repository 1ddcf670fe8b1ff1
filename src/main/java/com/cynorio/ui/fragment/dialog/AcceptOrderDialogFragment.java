/*
 * Loads an order by its local row id and, if it is found, shows it in an OrderView inside an
 * accept/cancel dialog. Accepting builds the packet through OrderAcceptManager and sends it
 * through the app's client; Cancel only closes the dialog.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.order.OrderAcceptManager;
import com.cynorio.ui.view.OrderView;
import com.cynorio.utils.Utils;

/**
 * Shows a broadcast order (arg: its local row id) and, on accept, sends the accept packet of the
 * order's source with the server order id.
 */
public class AcceptOrderDialogFragment extends BaseDialogFragment {
    private static final String ARG_ID = "arg_id";

    /**
     * Loaded in onCreate, before onCreateDialog runs; null when no row has that id.
     */
    private Order order;

    public static void show(long id, FragmentActivity activity) {
        AcceptOrderDialogFragment fragment = new AcceptOrderDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ID, id);
        fragment.setArguments(args);
        Utils.showDialog(fragment, activity.getSupportFragmentManager());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        order = Order.get(getArguments().getLong(ARG_ID));
        if (order == null) {
            // A missing order closes the dialog straight away.
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A Dialog must still be returned after dismiss, so the plain default is used and no order
        // fields are read.
        if (order == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        OrderView orderView = new OrderView(getActivity());
        orderView.setOrder(order);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_accept_order_title)
                .setView(orderView)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the order object loaded in onCreate; it is not reread at click
                        // time.
                        app.getClient().send(OrderAcceptManager.createPacket(order));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
