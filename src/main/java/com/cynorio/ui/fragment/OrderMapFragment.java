/*
 * Builds an osmdroid map in code and fills it with one marker per address of the order, loaded
 * through a ModelLoader. The loader starts once the activity exists. Each delivery replaces the
 * whole marker set and centres the map on the first marker; the set is kept in the markers list so
 * the old markers can be taken off the overlays. The map's own resume, pause and detach follow the
 * fragment's lifecycle, and tapping a marker hands the address row id to NavigateDialogFragment.
 */
package com.cynorio.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.ModelLoader;
import com.cynorio.BuildConfig;
import com.cynorio.db.Address;
import com.cynorio.db.Order;
import com.cynorio.ui.activity.OrderActivity;
import com.cynorio.ui.fragment.dialog.NavigateDialogFragment;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * Map of the order's addresses (arg "extra_order_id", the local row id); tapping a marker offers
 * navigation to it.
 */
public class OrderMapFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<Address>> {
    /**
     * Loader id within this fragment's LoaderManager; initLoader reuses an existing loader with
     * this id, so a recreated view gets the last result again instead of a new query.
     */
    private static final int LOADER_ADDRESSES = 303;
    private static final double ZOOM = 15.0;

    private MapView mapView;
    /**
     * Markers this fragment has put on the map, remembered so the next load removes exactly these
     * from the overlays and leaves any other overlay alone.
     */
    private final List<Marker> markers = new ArrayList<Marker>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tile servers ask every client to name itself.
        Configuration.getInstance().setUserAgentValue(BuildConfig.APPLICATION_ID);
        // The map is the whole view; no layout is inflated, so inflater and container go unused.
        mapView = new MapView(getActivity());
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setMultiTouchControls(true);
        mapView.getController().setZoom(ZOOM);
        return mapView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started here rather than earlier because the result is drawn into mapView, which
        // onCreateView has already built by this point.
        getLoaderManager().initLoader(LOADER_ADDRESSES, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Releases the map; markers is cleared too because each marker was built for this MapView,
        // and a new view builds its own.
        mapView.onDetach();
        markers.clear();
        super.onDestroyView();
    }

    @Override
    public Loader<List<Address>> onCreateLoader(int id, Bundle args) {
        // A missing id argument falls back to -1.
        return new ModelLoader<Address>(getActivity(), Order.addressesQuery(getArguments().getLong(OrderActivity.EXTRA_ORDER_ID, -1)));
    }

    @Override
    public void onLoadFinished(Loader<List<Address>> loader, List<Address> addresses) {
        // The previous load's markers are removed first; without this, every reload would stack a
        // second copy of each marker on the map.
        mapView.getOverlays().removeAll(markers);
        markers.clear();
        for (final Address address : addresses) {
            Marker marker = new Marker(mapView);
            marker.setPosition(new GeoPoint(address.lat, address.lng));
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            marker.setTitle(address.address);
            marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {
                    // address is final per loop pass, so each listener keeps its own row id;
                    // returning true consumes the tap.
                    NavigateDialogFragment.show(getActivity(), address.getId());
                    return true;
                }
            });
            markers.add(marker);
        }
        mapView.getOverlays().addAll(markers);
        if (!markers.isEmpty()) {
            // With no addresses the view stays where it was; otherwise it moves to the first
            // address in query order.
            mapView.getController().setCenter(markers.get(0).getPosition());
        }
        // Forces a redraw so the changed overlays show at once.
        mapView.invalidate();
    }

    @Override
    public void onLoaderReset(Loader<List<Address>> loader) {
    }
}
