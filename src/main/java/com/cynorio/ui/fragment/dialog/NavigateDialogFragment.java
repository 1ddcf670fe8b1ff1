/*
 * Loads one address row and offers to hand its coordinates to another app through a chooser. The
 * address is read once in onCreate and kept in a field that both onCreateDialog and the button
 * use. geoUri turns the latitude and longitude into the geo: link carried by the ACTION_VIEW
 * intent.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.activeandroid.Model;
import com.cynorio.R;
import com.cynorio.db.Address;
import com.cynorio.utils.Utils;

import java.util.Locale;

/**
 * Offers to navigate to one address (arg: its row id); the driver then picks a navigator app for
 * a geo: link to its coordinates.
 */
public class NavigateDialogFragment extends BaseDialogFragment {
    private static final String ARG_ADDRESS_ID = "arg_address_id";

    /**
     * Null when the row id matches no row; the dialog is then dismissed.
     */
    private Address address;

    public static void show(FragmentActivity activity, long addressId) {
        NavigateDialogFragment fragment = new NavigateDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ADDRESS_ID, addressId);
        fragment.setArguments(args);
        Utils.showDialog(fragment, activity.getSupportFragmentManager());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check below covers a null result for an unknown id.
        address = Model.load(Address.class, getArguments().getLong(ARG_ADDRESS_ID));
        if (address == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (address == null) {
            // A Dialog must still be returned after dismiss, so the plain default is used and
            // address is not read.
            return super.onCreateDialog(savedInstanceState);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_navigate_title)
                .setMessage(address.address)
                .setPositiveButton(R.string.dialog_navigate_go, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // createChooser makes the system ask every time instead of going to a
                        // default app, with the dialog title as the chooser title.
                        startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, geoUri(address)),
                                getString(R.string.dialog_navigate_title)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * For example 43.3, 68.25 gives "geo:43.3,68.25?q=43.3,68.25"; the query makes navigators put
     * a pin there.
     */
    static Uri geoUri(Address address) {
        // Each coordinate appears twice: once as the map position and once as the query.
        return Uri.parse(String.format(Locale.US, "geo:%s,%s?q=%s,%s",
                address.lat, address.lng, address.lat, address.lng));
    }
}
