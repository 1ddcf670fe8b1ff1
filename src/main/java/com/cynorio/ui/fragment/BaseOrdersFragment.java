/*
 * Shows a list of orders with sticky headers, filled by a loader that each subclass starts through
 * initLoader. It also keeps a flag telling whether the driver's session is open, so subclasses can
 * refuse actions while it is closed. onActivityCreated builds an empty adapter before starting the
 * loader, so onLoadFinished always has an adapter to fill. The flag is read from preferences when
 * the activity is created, on each start, and whenever the session key changes while the fragment
 * is started.
 */
package com.cynorio.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.ui.adapter.OrdersAdapter;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Subclasses supply initLoader and onCreateLoader. Load results are handled here, while reset and
 * item clicks do nothing by default.
 */
abstract public class BaseOrdersFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<List<Order>>, AdapterView.OnItemClickListener,
                SharedPreferences.OnSharedPreferenceChangeListener{

    /**
     * Package-private so a subclass that inflates its own layout can assign it; onActivityCreated
     * needs it set by onCreateView.
     */
    StickyListHeadersListView listView;
    private OrdersAdapter mOrdersAdapter;
    private boolean mEnabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        listView = (StickyListHeadersListView) rootView.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts empty; rows arrive only through onLoadFinished.
        mOrdersAdapter = new OrdersAdapter(getActivity(), new ArrayList<Order>());
        listView.setAdapter(mOrdersAdapter);
        // Must come after the adapter is created, since setAdapterEnabled does nothing while the
        // adapter is null.
        setAdapterEnabled();
        // Started last so the loader callbacks find the adapter already attached to the list.
        initLoader();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so session changes made while stopped are read again
        // here.
        app.getPreferences().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        setAdapterEnabled();
    }

    @Override
    public void onStop() {
        super.onStop();
        app.getPreferences().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Called once from onActivityCreated; the subclass picks the loader id and callbacks.
     */
    abstract void initLoader();

    /**
     * Before onActivityCreated the adapter is null, so the flag keeps its previous value, which is
     * false at first.
     */
    private void setAdapterEnabled() {
        if (mOrdersAdapter != null) {
            mEnabled = app.getPreferences().isSessionOpened();
        }
    }

    @Override
    public void onLoadFinished(Loader<List<Order>> loader, List<Order> data) {
        // Replaces the whole adapter content with the new result, then redraws the list.
        mOrdersAdapter.setData(data);
        mOrdersAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<Order>> loader) {}

    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only this key changes the flag; other keys in the same preference file are ignored.
        if (key.equals("pref_is_session_opened")) {
            setAdapterEnabled();
        }
    }

}
