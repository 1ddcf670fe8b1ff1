/*
 * Queries the order's addresses when the dialog is built and shows them as a pick list, or shows a
 * message when there are none. Choosing an item opens NavigateDialogFragment with that address's
 * row id, and this list dialog closes on the tap.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.cynorio.R;
import com.cynorio.db.Address;
import com.cynorio.db.Order;
import com.cynorio.utils.Utils;

import java.util.List;

/**
 * Lists the order's addresses that have coordinates (arg: the order's local row id); picking one
 * goes on to NavigateDialogFragment.
 */
public class AddressesDialogFragment extends BaseDialogFragment {
    private static final String ARG_ORDER_ID = "arg_order_id";

    public static void show(FragmentActivity activity, long orderId) {
        AddressesDialogFragment fragment = new AddressesDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ORDER_ID, orderId);
        fragment.setArguments(args);
        Utils.showDialog(fragment, activity.getSupportFragmentManager());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Runs on the main thread every time the dialog is created, including after recreation, so
        // the list reflects the database at that moment.
        final List<Address> addresses = Order.addressesQuery(getArguments().getLong(ARG_ORDER_ID)).execute();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_addresses_title)
                .setNegativeButton(android.R.string.cancel, null);
        if (addresses.isEmpty()) {
            builder.setMessage(R.string.dialog_addresses_empty);
        } else {
            // Items keep the query's order, so an item's index maps straight back into addresses.
            String[] items = new String[addresses.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = addresses.get(i).address;
            }
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // addresses is final and captured, so which indexes the same list that built
                    // the items.
                    NavigateDialogFragment.show(getActivity(), addresses.get(which).getId());
                }
            });
        }
        return builder.create();
    }
}
