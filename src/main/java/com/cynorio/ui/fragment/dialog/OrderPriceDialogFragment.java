/*
 * Shows a dialog for closing an order. The driver enters one or more payments, and each payment is
 * a row with an amount, a payment type spinner and an optional check number. Confirming sends
 * these payments with the order in an OrderDonePacket. onCreate loads the order and its allowed
 * payment types. onCreateDialog computes the price once and builds the first row through
 * addPaymentView, which prefills the unpaid remainder capped by the type's maximum. Adding a row,
 * by hand or automatically for a partial bonus balance, first locks earlier spinners to their
 * chosen type so that type is not offered again. While resumed, the fragment listens to the
 * taximeter and closes itself once the meter is started.
 */
package com.cynorio.ui.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.db.PaymentType;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.socket.data.PaymentData;
import com.cynorio.socket.packet.OrderDonePacket;
import com.cynorio.taximeter.Taximeter;
import com.cynorio.taximeter.TaximeterHelper;
import com.cynorio.taximeter.TaximeterUpdateListener;
import com.cynorio.ui.adapter.PaymentTypeAdapter;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Format;
import com.cynorio.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the loaded order and its payment types between onCreate and the dialog callbacks. It also
 * listens to the taximeter so the dialog goes away when the meter runs again.
 */
public class OrderPriceDialogFragment extends BaseDialogFragment implements TaximeterUpdateListener {
    /**
     * Fetched from the shown dialog in the show listener, so it is null until the dialog is first
     * displayed.
     */
    private Button positiveButton;
    /**
     * Stays null until the dialog is shown. setNeutralButtonVisibility checks for that null
     * because a spinner selection may trigger it early.
     */
    private Button neutralButton;
    /**
     * May be null when no order matches the stored id. In that case the fragment dismisses itself
     * and builds no payment rows.
     */
    private Order mOrder;
    /**
     * The full set of payment types allowed for the order. Rows draw from it, and the number of
     * rows can never exceed its size.
     */
    private List<PaymentType> paymentTypes;

    private static final String ID_ARG = "id_arg";

    /**
     * Wraps newInstance so callers need only the order id and the hosting activity.
     */
    public static void show(long orderId, FragmentActivity activity) {
        Utils.showDialog(newInstance(orderId), activity.getSupportFragmentManager());
    }

    /**
     * The id goes into the fragment arguments rather than a field, so it is still available when
     * the system recreates the fragment.
     */
    public static OrderPriceDialogFragment newInstance(long orderId) {
        OrderPriceDialogFragment fragment = new OrderPriceDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ID_ARG, orderId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOrder = Order.load(Order.class, getArguments().getLong(ID_ARG));
        // Types attached to the order itself take priority. With no order, the lookup uses id 0.
        paymentTypes = PaymentType.getByOrderQuery(mOrder != null ? mOrder.getId() : 0).execute();
        if (paymentTypes.isEmpty()) {
            // Used only when the order has no types of its own. It falls back to the types of the
            // order's type, or id 0 when the order or its type is missing.
            paymentTypes = PaymentType.getByOrderTypeQuery((mOrder != null && mOrder.type != null) ? mOrder.type.getId() : 0, true).execute();
        }
        // Closing here still lets onCreateDialog run, which is why it also checks for a null
        // order.
        if (mOrder == null) {
            dismiss();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mOrder == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        String title = getString(R.string.input_price);
        // Computed once when the dialog is built, so later meter changes do not alter the price
        // the rows are checked against. With the taximeter in use, the meter's price replaces the
        // stored order price.
        final double orderPrice = TaximeterHelper.isUseTaximeter(app, mOrder) ? TaximeterHelper.getPrice(app, app.getTaximeter(), mOrder) : mOrder.price;

        final LinearLayout dialogContentView = createDialogContentView();
        addPaymentView(orderPrice, dialogContentView);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(dialogContentView)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // resume the paused taximeter
                        if (app.getTaximeter().getStatus() == Taximeter.Status.PAUSED) {
                            app.getTaximeter().pause(false);
                        }
                    }
                })
                .setNeutralButton(getString(R.string.add_payment), null)
                .create();
        // The buttons only exist after the dialog is shown, so all button wiring has to wait for
        // this callback.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

                // A second row only makes sense when there is more than one type to choose from.
                neutralButton.setVisibility(paymentTypes.size() > 1 ? View.VISIBLE : View.GONE);

                //for manual closing dialog
                positiveButton.setOnClickListener(new ViewOnClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        // Every row is validated in order, and the first invalid row stops the
                        // whole submit. In that case nothing is sent and the dialog stays open
                        // with the field error showing.
                        List<PaymentData> payments = new ArrayList<>();
                        for (int i = 0; i < dialogContentView.getChildCount(); ++i) {
                            View paymentView = dialogContentView.getChildAt(i);
                            TextView priceTextView = (TextView) paymentView.findViewById(R.id.order_price_EditText_price);
                            TextView checkNumberTextView = (TextView) paymentView.findViewById(R.id.order_price_EditText_check_number);
                            Spinner paymentTypeSpinner = (Spinner) paymentView.findViewById(R.id.order_price_Spinner_payment_type);

                            PaymentType paymentType = (PaymentType) paymentTypeSpinner.getSelectedItem();
                            // A row whose spinner has no selection is skipped and adds no payment.
                            if (paymentType != null) {
                                // The sum covers all rows, the current one included. validatePrice
                                // subtracts the current amount again to find what the other rows
                                // leave unpaid.
                                if (!(validatePrice(priceTextView, paymentType, orderPrice, getPaymentsSum(dialogContentView))
                                        && validateCheckNumber(checkNumberTextView, paymentType))) {
                                    return;
                                }

                                PaymentData payment = new PaymentData();
                                // Parsing here cannot fail, because validatePrice already rejected
                                // text that parsePrice reads as zero.
                                payment.price = Double.parseDouble(priceTextView.getText().toString());
                                payment.paymentType = paymentType.typeId;
                                // A check number is sent only for types that ask for one;
                                // otherwise the field is ignored and null is sent.
                                payment.checkNumber = paymentType.inputCheckNumber ? checkNumberTextView.getText().toString() : null;
                                payments.add(payment);
                            }
                        }

                        // The packet carries the order, the collected payments and the current
                        // taximeter.
                        app.getClient().send(new OrderDonePacket(app, mOrder, payments, app.getTaximeter()));

                        dismiss();
                    }
                });
                neutralButton.setOnClickListener(new ViewOnClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        // Earlier spinners are narrowed to their current choice before the new row
                        // is built. Otherwise a type could be picked twice.
                        updateSpinnersAdapters(dialogContentView);
                        addPaymentView(orderPrice, dialogContentView);
                        setNeutralButtonVisibility(dialogContentView);
                    }
                });
                // Runs once on show because a bonus selection may already have added rows that use
                // up every type.
                setNeutralButtonVisibility(dialogContentView);
            }
        });
        return dialog;
    }

    /**
     * Only ever hides the button, never shows it again. It hides once the number of rows equals
     * the number of allowed types, for example 2 rows for 2 types.
     */
    public void setNeutralButtonVisibility(LinearLayout dialogContentView) {
        if (neutralButton != null && paymentTypes.size() == dialogContentView.getChildCount()) {
            neutralButton.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces each row's adapter data with a one-item list holding its selected type. This fixes
     * that row's choice for good, and getAvailablePaymentTypes will then leave that type out of
     * later rows.
     */
    public void updateSpinnersAdapters(LinearLayout dialogContentView) {
        for (int i = 0; i < dialogContentView.getChildCount(); ++i) {
            View paymentView = dialogContentView.getChildAt(i);
            Spinner paymentTypeSpinner = (Spinner) paymentView.findViewById(R.id.order_price_Spinner_payment_type);
            PaymentType paymentType = (PaymentType) paymentTypeSpinner.getSelectedItem();
            if (paymentType != null) {
                PaymentTypeAdapter adapter = (PaymentTypeAdapter) paymentTypeSpinner.getAdapter();
                List<PaymentType> list = new ArrayList<>();
                list.add(paymentType);
                adapter.setData(list);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * When every type is already used, no row is added. The new row's amount is the unpaid
     * remainder, capped by the chosen type's maximum and not below zero. Example: price 500,
     * existing rows total 300, type maximum 150: the remainder of 200 is capped to 150.
     */
    public void addPaymentView(double orderPrice, LinearLayout dialogContentView) {
        List<PaymentType> paymentTypes = getAvailablePaymentTypes(dialogContentView);
        if (paymentTypes.size() != 0) {
            View paymentView = createPaymentView(orderPrice, paymentTypes, dialogContentView);
            dialogContentView.addView(paymentView);

            // The new row's field is still empty at this point, so the sum comes only from the
            // earlier rows.
            double paymentsSum = getPaymentsSum(dialogContentView);
            TextView priceTextView = (TextView) paymentView.findViewById(R.id.order_price_EditText_price);
            Spinner paymentTypeSpinner = (Spinner) paymentView.findViewById(R.id.order_price_Spinner_payment_type);

            // After the adapter is set, the spinner's selection is normally the first available
            // type.
            PaymentType paymentType = (PaymentType) paymentTypeSpinner.getSelectedItem();
            if (paymentType != null) {
                double maxPayment = getMaxPayment(paymentType, orderPrice);
                double paymentAmount = orderPrice - paymentsSum;
                if (paymentAmount > maxPayment) {
                    paymentAmount = maxPayment;
                }
                paymentAmount = Math.max(0, paymentAmount);
                // A zero remainder leaves the field empty, so the driver must type an amount.
                if (paymentAmount > 0) {
                    priceTextView.setText(Format.formatDouble(paymentAmount));
                }
            }
        }
    }

    @NonNull
    public LinearLayout createDialogContentView() {
        // A vertical container in which each child view is one payment row. Every loop in this
        // class walks its children.
        LinearLayout dialogContentView = new LinearLayout(app);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        dialogContentView.setOrientation(LinearLayout.VERTICAL);
        dialogContentView.setLayoutParams(params);
        return dialogContentView;
    }

    private View createPaymentView(final double orderPrice, List<PaymentType> paymentTypes, final LinearLayout dialogContentView) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because the caller adds the row to the content view
        // afterwards.
        View view = inflater.inflate(R.layout.view_payment, null);

        final EditText checkNumberEditText = (EditText) view.findViewById(R.id.order_price_EditText_check_number);
        final Spinner paymentTypeSpinner = (Spinner) view.findViewById(R.id.order_price_Spinner_payment_type);
        paymentTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Also fires for the initial selection when the adapter is set. That is why a
                // bonus first row can split the payment with no user action.
                PaymentType paymentType = (PaymentType) paymentTypeSpinner.getSelectedItem();
                checkNumberEditText.setVisibility(paymentType.inputCheckNumber ? View.VISIBLE : View.GONE);
                // a bonus balance that covers only part of the price needs a second payment
                if (paymentType.bonus && dialogContentView.getChildCount() <= 1) {
                    // The split happens only when the client has a nonzero bonus balance that
                    // reaches the type's minimum.
                    if (mOrder.clientBonusBalance != 0.0d && !(mOrder.clientBonusBalance < getMinPayment(paymentType, orderPrice))) {
                        // A balance that covers the whole price needs no second row.
                        if (mOrder.clientBonusBalance >= orderPrice) {
                            return;
                        }
                        updateSpinnersAdapters(dialogContentView);
                        addPaymentView(orderPrice, dialogContentView);
                        setNeutralButtonVisibility(dialogContentView);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        PaymentTypeAdapter paymentTypeAdapter = new PaymentTypeAdapter(getActivity());
        paymentTypeAdapter.setData(paymentTypes);
        paymentTypeSpinner.setAdapter(paymentTypeAdapter);
        return view;
    }

    private List<PaymentType> getAvailablePaymentTypes(LinearLayout dialogContentView) {
        // Works on a copy, so removing used types leaves the field list intact. Removal relies on
        // PaymentType equality.
        List<PaymentType> paymentTypes = new ArrayList<>(this.paymentTypes);
        for (int i = 0; i < dialogContentView.getChildCount(); ++i) {
            View paymentView = dialogContentView.getChildAt(i);
            Spinner paymentTypeSpinner = (Spinner) paymentView.findViewById(R.id.order_price_Spinner_payment_type);
            PaymentType paymentType = ((PaymentType) paymentTypeSpinner.getSelectedItem());
            if (paymentType != null) {
                paymentTypes.remove(paymentType);
            }
        }
        return paymentTypes;
    }

    /**
     * The checks run in a fixed order: empty field, zero, above the maximum, below the minimum,
     * then the bonus balance. Only the first failing check puts its message on the field.
     */
    private boolean validatePrice(TextView priceTextView, PaymentType paymentType, double orderPrice, double paymentsSum) {
        String priceText = priceTextView.getText().toString();
        boolean result = !TextUtils.isEmpty(priceText);

        // Clears any earlier error so a corrected field no longer shows it.
        priceTextView.setError(null);
        if (!result) {
            priceTextView.setError(getString(R.string.error_empty_field));
        } else {
            double price = parsePrice(priceText);

            result = price != 0;
            if (!result) {
                priceTextView.setError(getString(R.string.price_should_not_equals_zero));
            } else {
                double maxPayment = getMaxPayment(paymentType, orderPrice);
                // getMaxPayment turns zero into Double.MAX_VALUE, so a type with no limit never
                // fails here.
                result = !(maxPayment > 0 && price > maxPayment);
                if (!result) {
                    priceTextView.setError(String.format(getString(R.string.price_should_not_be_more), maxPayment));
                } else {
                    // For a normal type, the base is the part of the price the other rows leave
                    // unpaid, floored at zero. A bonus type uses the full price instead. Example:
                    // price 500, this row 300, others 200: the base is 300. With a 50 percent
                    // minimum and a fixed minimum of 100, the minimum is 150, so 300 passes.
                    double minPayment = !paymentType.bonus ? Math.max(orderPrice - (paymentsSum - price), 0) : orderPrice;
                    minPayment = getMinPayment(paymentType, minPayment);
                    result = !(price < minPayment);
                    if (!result) {
                        priceTextView.setError(String.format(getString(R.string.price_should_not_be_less), minPayment));
                    } else {
                        if (paymentType.bonus) {
                            // A bonus payment may not exceed the client's bonus balance.
                            result = !(mOrder.clientBonusBalance < price);
                            if (!result) {
                                priceTextView.setError(String.format(app.getString(R.string.error_low_client_balance), mOrder.clientBonusBalance));
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Starts from the type's fixed minimum. A percentage of the given amount replaces it only when
     * that amount is positive, the percentage is set, and the result is larger.
     */
    private double getMinPayment(PaymentType paymentType, double orderPrice) {
        double minPayment = paymentType.minPayment;
        if (orderPrice > 0 && paymentType.minPaymentPercent > 0) {
            minPayment = Math.max(orderPrice * paymentType.minPaymentPercent / 100.0, minPayment);
        }
        return minPayment;
    }

    /**
     * The fixed maximum and the percentage limit combine by taking the smaller one. When only one
     * is set, that one applies. Example: price 400, fixed maximum 300, 50 percent: the limit is
     * 200.
     */
    private double getMaxPayment(PaymentType paymentType, double orderPrice) {
        double maxPayment = paymentType.maxPayment;
        if (orderPrice > 0) {
            if (paymentType.maxPaymentPercent > 0) {
                double percentPayment = orderPrice * paymentType.maxPaymentPercent / 100.0;
                if (maxPayment > 0) {
                    maxPayment = Math.min(percentPayment, maxPayment);
                } else {
                    maxPayment = percentPayment;
                }
            }
        }

        // zero means no upper limit
        if (maxPayment == 0) {
            maxPayment = Double.MAX_VALUE;
        }
        return maxPayment;
    }

    /**
     * Empty fields are skipped, and text that cannot be parsed adds zero, so a half-typed amount
     * does not break the total.
     */
    private Double getPaymentsSum(LinearLayout dialogContentView) {
        Double result = 0D;
        for (int i = 0; i < dialogContentView.getChildCount(); ++i) {
            View paymentView = dialogContentView.getChildAt(i);
            TextView priceTextView = (TextView) paymentView.findViewById(R.id.order_price_EditText_price);
            String priceText = priceTextView.getText().toString();
            if (!TextUtils.isEmpty(priceText)) {
                result += parsePrice(priceText);
            }
        }
        return result;
    }

    /**
     * A price field that holds no number, such as a lone decimal separator, counts as zero.
     */
    private static double parsePrice(String priceText) {
        try {
            return Double.parseDouble(priceText);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private boolean validateCheckNumber(TextView checkNumberEditText, PaymentType paymentType) {
        // Passes when the type needs no check number or when the field has text.
        boolean result = (!paymentType.inputCheckNumber || !TextUtils.isEmpty(checkNumberEditText.getText()));

        checkNumberEditText.setError(null);
        if (!result) {
            checkNumberEditText.setError(getString(R.string.error_empty_field));
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, and removed in onPause, so meter updates never reach a
        // paused fragment.
        app.getTaximeter().addTaximeterUpdateListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        app.getTaximeter().removeTaximeterUpdateListener(this);
    }

    @Override
    public void onTariffChanged(Tariff tariff) {

    }

    @Override
    public void onTariffZoneChanged(TariffZone tariffZone) {

    }

    @Override
    public void onStatusChanged(int status) {

    }

    @Override
    public void onTaximeterUpdate(Taximeter taximeter) {
        // Once the meter is started again the entered amounts may no longer be valid, so the
        // dialog closes. The isAdded check keeps dismiss from running on a fragment that has
        // already been removed.
        if (taximeter.getStatus() == Taximeter.Status.STARTED) {
            if (isAdded()) {
                dismiss();
            }
        }
    }

    @Override
    public void onIdleChanged(boolean isIdle) {

    }
}
