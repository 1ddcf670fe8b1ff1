/*
 * Lists the orders of one broadcast tab. The tab id argument serves as the loader id and selects
 * the tab's own filter preference file. The base layout is replaced with one that has a filter
 * button; the button is shown only when the tab has a destination, price or radius filter, and its
 * icon is refreshed on each resume to show whether filtering is on. Tapping an order passes
 * session, reservation and acceptability checks before the accept dialog opens.
 */
package com.cynorio.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.activeandroid.ModelLoader;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.filter.FilterPreferences;
import com.cynorio.ui.activity.BroadcastFilterSettingsActivity;
import com.cynorio.ui.fragment.dialog.AcceptOrderDialogFragment;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Utils;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class BroadcastOrdersFragment extends BaseOrdersFragment {
    /**
     * Argument keys; the fragment reads them with getArguments, so it must be created with an
     * arguments bundle.
     */
    public static final String TAB_ID_ARG = "tab_id_arg";
    public static final String TAB_NAME_ARG = "tab_name_arg";

    private int tabId;
    private ImageButton filtersButton;
    private SharedPreferences preferences;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing tab id reads as 0.
        tabId = getArguments().getInt(TAB_ID_ARG);
        // Per-tab preference file, read in onResume for the filter-enabled key.
        preferences = getContext().getSharedPreferences(FilterPreferences.
                                                                getTabPreferencesName(tabId), Context.MODE_PRIVATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from the filter settings activity resumes this fragment, so the icon follows a
        // change made there.
        filtersButton.setImageResource(
                preferences.getBoolean(FilterPreferences.KEY_FILTER_ENABLE, false) ? R.drawable.ic_filter_on : R.drawable.ic_filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base onCreateView is not called; the list setup is repeated here so the base
        // onActivityCreated finds listView.
        View rootView = inflater.inflate(R.layout.fragment_broadcast_orders, container, false);
        listView = (StickyListHeadersListView) rootView.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        filtersButton = (ImageButton) rootView.findViewById(R.id.broadcast_button_filters);
        filtersButton.setOnClickListener(filtersButtonClickListener);
        filtersButton.setVisibility(isShowFilterButton() ? View.VISIBLE : View.GONE);
        ((View) filtersButton.getParent()).setVisibility(filtersButton.getVisibility());
        return rootView;
    }

    @Override
    void initLoader() {
        // onCreateLoader receives the tab id back as its id and builds the tab query from it.
        getLoaderManager().initLoader(this.tabId, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        // The base flag is true only while the session is open.
        if (!isEnabled()) {
            Utils.makeToast(getActivity(), getString(R.string.open_session_to_perform_action));
        } else {
            // The adapter row id is used as the order id.
            Order order = Order.get(id);
            // Reservation guard. For example, if order 7 is the current order and is not yet on
            // route, tapping a new order shows the warning; once order 7 is on route, the tap goes
            // on to the next checks.
            if (app.getPreferences().getCurrentOrderId() > 0 && order != null && order.isNewState()
                        && !Order.get(app.getPreferences().getCurrentOrderId()).isOnRouteState()) {
                Utils.makeToast(getActivity(), getString(R.string.order_reservation_warning));
            } else if (order != null && !order.acceptable){
                Utils.makeToast(getActivity(), getString(R.string.order_accept_not_allowed));
            } else {
                AcceptOrderDialogFragment.show(id, getActivity());
            }
        }
    }

    private View.OnClickListener filtersButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View view) {
            // The tab name is read from the arguments at click time and passed to the settings
            // screen together with the tab id.
            String tabName = getArguments().getString(TAB_NAME_ARG);
            BroadcastFilterSettingsActivity.start(getActivity(), tabId, tabName);
        }
    };

    /**
     * True if any of the three filters is enabled for this tab; it is checked only when the view
     * is created.
     */
    private boolean isShowFilterButton() {
        FilterPreferences filterPreferences = new FilterPreferences(app, tabId);
        return filterPreferences.isDestinationFilterEnabled() ||
                filterPreferences.isPriceFilterEnabled() ||
                filterPreferences.isRadiusFilterEnabled();
    }

    @Override
    public Loader<List<Order>> onCreateLoader(int id, Bundle args) {
        // id is the tab id passed in initLoader.
        return new ModelLoader<>(getActivity(), Order.getOrdersByTabQuery(id));
    }

}
