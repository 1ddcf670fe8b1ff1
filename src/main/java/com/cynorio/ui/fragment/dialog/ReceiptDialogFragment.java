/*
 * Pauses a running taximeter, then builds a read-only breakdown of the current order's fare from
 * the taximeter's components and from the TaximeterHelper and OrderHelper totals. The pay button
 * hands the order to OrderHelper.doneOrder. Cancel and Back both resume the taximeter if it is
 * paused at that moment, whoever paused it.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.order.OrderHelper;
import com.cynorio.taximeter.Taximeter;
import com.cynorio.taximeter.TaximeterHelper;
import com.cynorio.ui.fragment.TaximeterFragment;
import com.cynorio.utils.DistanceUtils;
import com.cynorio.utils.Format;
import com.cynorio.utils.Utils;

/**
 * The taximeter's breakdown of the current order's fare, shown before the payment is entered. The
 * taximeter is paused while it shows; OK goes on to OrderPriceDialogFragment, Cancel or Back resumes it.
 */
public class ReceiptDialogFragment extends BaseDialogFragment {
    /**
     * The current order, fetched in onCreate; when it is null the dialog is dismissed.
     */
    private Order order;

    public static void show(FragmentActivity activity) {
        Utils.showDialog(new ReceiptDialogFragment(), activity.getSupportFragmentManager());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        order = Order.getCurrentOrder();
        if (order == null) {
            // Only a STARTED taximeter is paused here; one in any other status is left as it is.
            dismiss();
        } else if (app.getTaximeter().getStatus() == Taximeter.Status.STARTED) {
            // The fare must hold still while the driver reads it and enters the payment.
            app.getTaximeter().pause(true);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (order == null) {
            // A Dialog must still be returned after dismiss, so the plain default is used and the
            // taximeter is not read.
            return super.onCreateDialog(savedInstanceState);
        }
        Taximeter taximeter = app.getTaximeter();
        String currency = app.getPreferences().getCurrency();
        // Inflated with a null parent because the AlertDialog hosts the view.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_receipt, null);

        setText(view, R.id.receipt_textView_min_price, Format.formatDouble(taximeter.getMinPrice(), currency));
        setText(view, R.id.receipt_textView_time, TaximeterFragment.formatTime(taximeter.getTime()));
        setText(view, R.id.receipt_textView_time_price, Format.formatDouble(taximeter.getTimePrice(), currency));
        setText(view, R.id.receipt_textView_distance,
                Format.formatDouble(DistanceUtils.mToKm(taximeter.getDistance()), getString(R.string.distance_unit)));
        setText(view, R.id.receipt_textView_distance_price, Format.formatDouble(taximeter.getDistancePrice(), currency));
        // The waiting price is worked out from the order and the current tariff, not read from the
        // taximeter.
        setText(view, R.id.receipt_textView_wait_price,
                Format.formatDouble(OrderHelper.getWaitPrice(order, taximeter.getTariff()), currency));
        // The charges line adds the start, zone and end charges; for example 50 + 20 + 10 shows
        // 80.
        setText(view, R.id.receipt_textView_charges, Format.formatDouble(
                taximeter.getStartCharge() + taximeter.getZonesCharge() + taximeter.getEndCharge(), currency));
        setText(view, R.id.receipt_textView_extras, Format.formatDouble(TaximeterHelper.getExtrasPrice(taximeter, order), currency));
        setText(view, R.id.receipt_textView_discount, Format.formatDouble(TaximeterHelper.getDiscountAmount(taximeter, order), currency));
        // The total uses the same TaximeterHelper.getPrice as the live taximeter screen, so both
        // show the same figure for the same taximeter state.
        setText(view, R.id.receipt_textView_total, Format.formatDouble(TaximeterHelper.getPrice(app, taximeter, order), currency));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_receipt_title)
                .setView(view)
                .setPositiveButton(R.string.dialog_receipt_pay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Pay does not resume the taximeter; it stays paused while doneOrder
                        // proceeds.
                        OrderHelper.doneOrder(app, getActivity(), order);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An AlertDialog button dismisses without calling onCancel, so the resume
                        // has to happen here as well as in onCancel.
                        resumeTaximeter();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Reached on Back or on a touch outside the dialog.
        resumeTaximeter();
    }

    private void resumeTaximeter() {
        // The guard keeps pause(false) from being sent to a taximeter that is not paused.
        if (app.getTaximeter().isPause()) {
            app.getTaximeter().pause(false);
        }
    }

    /**
     * Expects each id to exist in dialog_receipt as a TextView.
     */
    private static void setText(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }
}
