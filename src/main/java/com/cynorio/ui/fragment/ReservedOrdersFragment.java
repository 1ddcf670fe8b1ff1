package com.cynorio.ui.fragment;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import com.activeandroid.ModelLoader;
import com.cynorio.db.Order;
import com.cynorio.ui.activity.OrderActivity;

import java.util.List;

/**
 * The driver's own orders: reserved ones and the current one. A click opens the order screen.
 */
public class ReservedOrdersFragment extends BaseOrdersFragment {
    /**
     * Loader id; must be unique within this fragment's LoaderManager.
     */
    private static final int LOADER_ORDERS = 1;

    @Override
    void initLoader() {
        getLoaderManager().initLoader(LOADER_ORDERS, null, this);
    }

    @Override
    public Loader<List<Order>> onCreateLoader(int id, Bundle args) {
        return new ModelLoader<Order>(getActivity(), Order.getReservedAndCurrentOrdersQuery());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The base click handling runs first, then the order screen opens.
        super.onItemClick(parent, view, position, id);
        // The adapter's item id is the local row id that OrderActivity loads.
        OrderActivity.start(getActivity(), id);
    }
}
