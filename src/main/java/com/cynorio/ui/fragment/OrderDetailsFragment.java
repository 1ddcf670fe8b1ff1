/*
 * Shows the details of one order whose id comes in the fragment arguments. A loader selects the
 * order by that id, and setupView fills all views once the row arrives. Many rows are shown or
 * hidden depending on whether their value is present; the notes block appears when any of note,
 * client, seller, bonus balance or client phone is there. Pickup and destination addresses with
 * coordinates open a navigation dialog when tapped. The order type and car type labels take their
 * background from the type's stored colour string, with a text colour chosen to contrast.
 */
package com.cynorio.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.cynorio.R;
import com.cynorio.db.Address;
import com.cynorio.db.Order;
import com.cynorio.db.OrderType;
import com.cynorio.db.PaymentType;
import com.cynorio.ui.activity.OrderActivity;
import com.cynorio.ui.fragment.dialog.NavigateDialogFragment;
import com.cynorio.ui.loader.OrdersLoader;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Format;
import com.cynorio.utils.TimeUtils;

import java.util.List;

public class OrderDetailsFragment extends BaseFragment {
    /**
     * Loader id within this fragment's own LoaderManager.
     */
    private static final int LOADER_ORDER = 302;

    private LinearLayout mDestinationsLayout;
    private View mExtrasLayout;
    private TextView mAddressFromTextView;
    private TextView mParkingTextView;
    private TextView mDestinationParkingTextView;
    private TextView mOrderTypeTextView;
    private TextView mCarTypeTextView;
    private TextView mOrderDateTextView;
    private TextView mOrderTimeTextView;
    private TextView mClientTextView;
    private TextView mClientBalanceTextView;
    private TextView mSellerNameTextView;
    private TextView mClientPhoneTextView;
    private TextView mExtrasTextView;
    private TextView mPriceTextView;
    /**
     * Set by onLoadFinished and cleared on reset; setupView and the pickup click listener read it.
     */
    private Order mOrder;
    /**
     * -1 when the argument is absent.
     */
    private long mOrderId;
    private TextView mNoteTextView;
    private String currency;
    private LinearLayout mNotesLayout;
    private LinearLayout mCommissionLayout;
    private TextView mCommissionTextView;
    private TextView mPaymentTypesTextView;
    private View mPaymentTypesLayout;

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Opens navigation for the clicked item's id.
            NavigateDialogFragment.show(getActivity(), id);
        }
    };

    private View.OnClickListener mAddressClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            // mOrder is already set when this runs, because the listener is attached only inside
            // setupView.
            Address address = mOrder.getAddress();
            if (address != null){
                // 0,0 counts as having no coordinates, while lat 0 with lng 30 still navigates.
                if (address.lat != 0 || address.lng != 0){
                    NavigateDialogFragment.show(getActivity(), address.getId());
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters of the root come from the container at
        // attach time.
        View root = inflater.inflate(R.layout.fragment_order_details, null);
        mAddressFromTextView = (TextView) root.findViewById(R.id.order_details_textView_addressFrom);
        mParkingTextView = (TextView) root.findViewById(R.id.order_details_textView_parking);
        mDestinationParkingTextView = (TextView) root.findViewById(R.id.order_details_textView_destination_parking);
        mOrderTypeTextView = (TextView) root.findViewById(R.id.order_details_textView_orderType);
        mCarTypeTextView = (TextView) root.findViewById(R.id.order_details_textView_carType);
        mOrderDateTextView = (TextView) root.findViewById(R.id.order_details_textView_date);
        mOrderTimeTextView = (TextView) root.findViewById(R.id.order_details_textView_time);
        mDestinationsLayout = (LinearLayout) root.findViewById(R.id.order_details_layout_destinations);
        mExtrasLayout = root.findViewById(R.id.order_details_layout_extras);
        mExtrasTextView = (TextView) root.findViewById(R.id.order_details_textView_extras);
        mClientTextView = (TextView) root.findViewById(R.id.order_details_textView_client);
        mClientBalanceTextView = (TextView) root.findViewById(R.id.order_details_textView_client_balance);
        mClientPhoneTextView = (TextView) root.findViewById(R.id.order_details_textView_client_phone);
        mSellerNameTextView = (TextView) root.findViewById(R.id.order_details_textView_seller_name);
        mPriceTextView = (TextView) root.findViewById(R.id.order_details_textView_price);
        mNoteTextView = (TextView) root.findViewById(R.id.order_details_textView_note);
        mNotesLayout = (LinearLayout) root.findViewById(R.id.order_details_layout_notes);
        mCommissionLayout = (LinearLayout) root.findViewById(R.id.order_details_layout_commission);
        mCommissionTextView = (TextView) root.findViewById(R.id.order_details_textView_commission);
        mPaymentTypesLayout = root.findViewById(R.id.order_details_layout_payment_types);
        mPaymentTypesTextView = (TextView) root.findViewById(R.id.order_details_textView_payment_types);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read before initLoader because onCreateLoader builds its query from it.
        mOrderId = getArguments().getLong(OrderActivity.EXTRA_ORDER_ID, -1);
        // If a loader with this id already exists, initLoader reuses it instead of creating a new
        // query.
        getLoaderManager().initLoader(LOADER_ORDER, null, mOrderLoaderCallbacks);
        currency = app.getPreferences().getCurrency();
    }

    private LoaderManager.LoaderCallbacks<List<Order>> mOrderLoaderCallbacks =
                                    new LoaderManager.LoaderCallbacks<List<Order>>() {
        @Override
        public Loader<List<Order>> onCreateLoader(int id, Bundle args) {
            // Query for the Order row whose Id column equals mOrderId.
            return new OrdersLoader(getActivity(), new Select()
                    .from(Order.class)
                    .where("Id = ?", mOrderId));
        }

        @Override
        public void onLoadFinished(Loader<List<Order>> loader, List<Order> data) {
            // A null or empty result leaves the views unchanged; only the first row is used.
            if (data != null && data.size() > 0) {
                mOrder = data.get(0);
                setupView();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Order>> loader) {
            // The views keep the last shown values.
            mOrder = null;
        }
    };

    private void setupView() {
        if (mOrder != null) {
            mAddressFromTextView.setText(mOrder.getAddress().address);
            String client = mOrder.client;
            // Shown only when the client is non-empty; otherwise the view keeps its layout
            // visibility.
            if (!TextUtils.isEmpty(client)) {
                mClientTextView.setText(getString(R.string.client) + ": " + mOrder.client);
                mClientTextView.setVisibility(View.VISIBLE);
            }
            double clientBalance = mOrder.clientBonusBalance;
            // Shown only for a positive bonus balance; 0 or a negative value stays hidden.
            if (clientBalance > 0) {
                mClientBalanceTextView.setText(getString(R.string.client_bonus_balance) + ": " + clientBalance);
                mClientBalanceTextView.setVisibility(View.VISIBLE);
            }
            // The phone is shown only when the order type says to call the client by phone and a
            // number is present.
            boolean clientPhoneVisible = mOrder.type != null && mOrder.type.callToClient == OrderType.CALL_TO_CLIENT_PHONE && !TextUtils.isEmpty(mOrder.phoneNumber);
            mClientPhoneTextView.setVisibility(clientPhoneVisible?  View.VISIBLE: View.GONE);
            if (clientPhoneVisible) mClientPhoneTextView.setText(mOrder.phoneNumber);

            // The commission row is hidden when the commission text is empty.
            if (!TextUtils.isEmpty(mOrder.commission)) {
                mCommissionLayout.setVisibility(View.VISIBLE);
                mCommissionTextView.setText(mOrder.commission);
            } else {
                mCommissionLayout.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(mOrder.sellerName)) {
                mSellerNameTextView.setText(mOrder.sellerName);
                mSellerNameTextView.setVisibility(View.VISIBLE);
            } else {
                mSellerNameTextView.setVisibility(View.GONE);
            }

            String note = mOrder.note;
            // Any one of the five values shows the block. The note is parsed as HTML, so markup in
            // it is rendered rather than shown as text.
            if (!TextUtils.isEmpty(note) || !TextUtils.isEmpty(client)
                    || !TextUtils.isEmpty(mOrder.sellerName) || clientBalance > 0
                        || clientPhoneVisible) {
                mNotesLayout.setVisibility(View.VISIBLE);
                mNoteTextView.setText(Html.fromHtml(note));
            } else {
                mNotesLayout.setVisibility(View.GONE);
            }

            // Uses the currency read in onActivityCreated.
            mPriceTextView.setText(Format.formatDouble(mOrder.price, currency));

            // The same date value gives both the date part and the time part through two formats.
            mOrderDateTextView.setText(TimeUtils.getDateFormat().format(mOrder.date));
            mOrderTimeTextView.setText(TimeUtils.getTimeFormat().format(mOrder.date));

            if (mOrder.type != null) {
                mOrderTypeTextView.setText(mOrder.type.name);
                // Picks text colour by the numeric value of the hex colour: "#333333" is 0x333333,
                // not above 0x666666, so white text; "#FFFFFF" gives black. An alpha prefix is left
                // out of the comparison.
                int txtColor = (Color.parseColor(mOrder.type.color) & 0xFFFFFF) <= 0x666666 ?
                        Color.WHITE : Color.BLACK;
                // The background uses the full parsed colour, alpha included.
                mOrderTypeTextView.setBackgroundColor(Color.parseColor(mOrder.type.color));
                mOrderTypeTextView.setTextColor(txtColor);
            }

            if (mOrder.carType != null) {
                mCarTypeTextView.setText(mOrder.carType.name);
                // Same contrast rule as for the order type label.
                int txtColor = (Color.parseColor(mOrder.carType.color) & 0xFFFFFF) <= 0x666666 ?
                        Color.WHITE : Color.BLACK;
                mCarTypeTextView.setBackgroundColor(Color.parseColor(mOrder.carType.color));
                mCarTypeTextView.setTextColor(txtColor);
            }
            // Parking names keep their layout text when absent.
            if (mOrder.parking != null) {
                mParkingTextView.setText(mOrder.parking.name);
            }
            if (mOrder.destinationParking != null) {
                mDestinationParkingTextView.setText(mOrder.destinationParking.name);
            }
            // The listener only navigates when latitude or longitude is non zero
            mAddressFromTextView.setOnClickListener(mAddressClickListener);

            // Extras lists must be non-null; nothing here guards against null.
            boolean hasExtras = true;
            // The row is shown if either extras list has entries; getExtras builds the text.
            if (!mOrder.carExtras.isEmpty() || !mOrder.driverExtras.isEmpty()) {
                mExtrasTextView.setText(mOrder.getExtras());
            } else {
                hasExtras = false;
            }
            mExtrasLayout.setVisibility(hasExtras ? View.VISIBLE : View.GONE);

            mDestinationsLayout.setVisibility(View.VISIBLE);
            // Old rows are removed first, so a repeated load does not duplicate destinations.
            mDestinationsLayout.removeAllViews();
            for (Address destination : mOrder.destinations){
                createDestinationView(destination);
            }

            List<PaymentType> paymentTypes = mOrder.paymentTypes;
            // Hidden for an empty list; otherwise each type's string form is joined with " ,".
            mPaymentTypesLayout.setVisibility(paymentTypes.isEmpty() ? View.GONE : View.VISIBLE);
            if (!paymentTypes.isEmpty()) {
                mPaymentTypesTextView.setText(TextUtils.join(" ,", paymentTypes));
            }
        }
    }

    /**
     * Inflates one address row, makes it tappable when it has coordinates, appends it to the
     * destinations layout and returns it.
     */
    private View createDestinationView(Address address) {
        // The inflated root is cast to TextView, so list_item_address must have a TextView as its
        // root.
        View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_address, null);
        ((TextView)view).setText(address.address);

        // Navigation is offered only when latitude or longitude is non zero
        if (address.lat != 0 || address.lng != 0){
            view.setOnClickListener(new ViewOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    // The address parameter is captured by the listener, so its id is read at tap
                    // time.
                    NavigateDialogFragment.show(getActivity(), address.getId());
                }
            });
        }
        mDestinationsLayout.addView(view);

        return view;
    }
}
