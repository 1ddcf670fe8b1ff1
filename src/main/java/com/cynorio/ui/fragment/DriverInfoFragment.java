/*
 * Shows the driver's balance, rating, name, phone, car and trip statistics, all fetched from the
 * server as one DriverInfo object. The object is kept across recreation through the saved-instance
 * bundle, so a request is made only when no data is held. onStart and onStop tie the request's
 * listener to the started state, so responses reach only a started fragment. The host activity's
 * pending indicator is shown while a request is out and hidden on a response, on an error, or when
 * stop drops the request.
 */
package com.cynorio.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.http.request.DriverInfoRequest;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.json.DriverInfo;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.utils.Utils;

import java.util.Locale;

public class DriverInfoFragment extends BaseFragment implements HttpRequest.OnResponseListener<DriverInfo> {

    /**
     * Bundle key for the loaded DriverInfo.
     */
    private static final String DRIVER_INFO_STATE = "driver_info_state";


    private TextView mBalanceTextView;
    private TableRow mRatingLayout;
    private TextView mRatingTextView;
    private TableRow mRatingPositionLayout;
    private TextView mRatingPositionTextView;
    private TextView mSessionStatisticTextView;
    private TextView mWeekStatisticTextView;
    private TextView mMonthStatisticTextView;
    private TextView mLastMonthStatisticTextView;
    private TextView mLast30DaysStatisticTextView;
    private TextView mDriverNameTextView;
    private TextView mPhoneNumberTextView;
    private TextView mCarTextView;
    /**
     * Set when a request is made and cleared only in onStop, so it stays set after a response
     * arrives.
     */
    private DriverInfoRequest driverInfoRequest;
    /**
     * Null until a non-null response arrives or a saved copy is restored.
     */
    private DriverInfo driverInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_driver_info, container, false);
        mBalanceTextView = (TextView) root.findViewById(R.id.driver_info_textView_balance);
        mRatingLayout = (TableRow) root.findViewById(R.id.driver_info_tableRow_rating);
        mRatingTextView = (TextView) root.findViewById(R.id.driver_info_textView_rating);
        mRatingPositionLayout = (TableRow)root.findViewById(R.id.driver_info_tableRow_rating_position);
        mRatingPositionTextView = (TextView) root.findViewById(R.id.driver_info_textView_rating_position);
        mSessionStatisticTextView = (TextView) root.findViewById(R.id.driver_info_textView_session_statistic);
        mWeekStatisticTextView = (TextView) root.findViewById(R.id.driver_info_textView_week_statistic);
        mMonthStatisticTextView = (TextView) root.findViewById(R.id.driver_info_textView_month_statistic);
        mLastMonthStatisticTextView = (TextView)root.findViewById(R.id.driver_info_textView_last_month_statistic);
        mLast30DaysStatisticTextView = (TextView) root.findViewById(R.id.driver_info_textView_last_30_days_statistic);
        mDriverNameTextView = (TextView) root.findViewById(R.id.driver_info_textView_name);
        mPhoneNumberTextView = (TextView) root.findViewById(R.id.driver_info_textView_phone_number);
        mCarTextView = (TextView) root.findViewById(R.id.driver_info_textView_car);
        // On a fresh creation driverInfo is still null, so this call only hides the rating rows
        // when rating is disabled.
        initView();
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the object saved by onSaveInstanceState, if one was saved.
        if (savedInstanceState != null) {
            driverInfo = savedInstanceState.getParcelable(DRIVER_INFO_STATE);
        }
        // Restored data fills the views without a network call.
        if (driverInfo == null) {
            requestDriverInfo();
        } else {
            initView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only once loaded; if nothing was saved, the restored value is null and a new
        // request follows.
        if (driverInfo != null) {
            outState.putParcelable(DRIVER_INFO_STATE, driverInfo);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A request dropped at stop before its response came is made again.
        if (driverInfo == null && driverInfoRequest == null) {
            // On first creation onActivityCreated has already made a request, so the set request
            // field stops a second one here.
            requestDriverInfo();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (driverInfoRequest != null) {
            // Detaching the listener keeps a late response from touching a stopped fragment; the
            // request itself is not cancelled, and a later start requests again. A dropped
            // response no longer hides the pending indicator, so it is hidden here.
            driverInfoRequest.setOnResponseListener(null);
            driverInfoRequest = null;
            if (driverInfo == null && getActivity() != null) ((BaseActivity) getActivity()).showPending(false);
        }
    }

    private void requestDriverInfo() {
        // A new request object each time; the listener is attached before execution so the result
        // reaches onResponse.
        driverInfoRequest = new DriverInfoRequest(app);
        driverInfoRequest.setOnResponseListener(this);
        app.getRequestManager().execute(driverInfoRequest);
        // The indicator is shown only when the fragment is attached to its activity.
        if (isAdded() && getActivity() != null) ((BaseActivity) getActivity()).showPending(true);
    }

    private void initView() {
        // The rating rows are only ever hidden here; when rating is enabled they keep their layout
        // visibility.
        if (!app.getPreferences().isRatingEnabled()) {
            mRatingLayout.setVisibility(View.GONE);
            mRatingPositionLayout.setVisibility(View.GONE);
        }
        if (driverInfo != null) {
            // Locale.US fixes the decimal separator to a dot; a balance of 12.5 shows as "12.50".
            mBalanceTextView.setText(String.format(Locale.US, "%1$.2f", driverInfo.balance));
            mRatingTextView.setText(String.format("%s", driverInfo.rating));
            mRatingPositionTextView.setText(String.format("%s", driverInfo.ratingPosition));
            mDriverNameTextView.setText(driverInfo.name);
            mPhoneNumberTextView.setText(driverInfo.phone);
            mCarTextView.setText(driverInfo.car);
            // Without statistics, those views keep their layout text.
            if (driverInfo.stats != null) {
                mSessionStatisticTextView.setText(String.valueOf(driverInfo.stats.session));
                mWeekStatisticTextView.setText(String.valueOf(driverInfo.stats.week));
                mMonthStatisticTextView.setText(String.valueOf(driverInfo.stats.month));
                mLastMonthStatisticTextView.setText(String.valueOf(driverInfo.stats.lastMonth));
                mLast30DaysStatisticTextView.setText(String.valueOf(driverInfo.stats.last30Days));
            }
        }
    }


    @Override
    public void onResponse(DriverInfo response) {
        // The indicator is hidden first, whatever the response holds.
        if (isAdded() && getActivity() != null) ((BaseActivity) getActivity()).showPending(false);
        // A null response leaves driverInfo null. Since the request field stays set, the data is
        // requested again only after the next stop and start.
        driverInfo = response;
        if (response != null) {
            initView();
        }
    }

    @Override
    public void onException(Exception exception) {
        if (isAdded() && getActivity() != null) ((BaseActivity) getActivity()).showPending(false);
        // Only a generic toast is shown; existing data and the request field are left unchanged.
        Utils.makeToast(app, getString(R.string.unexpected_error));
    }

}
