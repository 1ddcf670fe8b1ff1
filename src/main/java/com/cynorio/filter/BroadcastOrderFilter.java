package com.cynorio.filter;

import android.location.Location;

import com.cynorio.App;
import com.cynorio.db.OrderTab;
import com.cynorio.location.LocationUtils;
import com.cynorio.socket.data.OrderData;

import java.util.Locale;

/**
 * Applies the filter settings of the order's tab to a broadcast order. A filter counts only when
 * the tab offers it, the driver switched filtering on and set a value. Auto-accept needs the
 * tab's offer and the driver's switch.
 */
public class BroadcastOrderFilter {

    private final App app;
    private final OrderData data;
    private final FilterPreferences preferences;

    public BroadcastOrderFilter(App app, OrderData data) {
        this.app = app;
        this.data = data;
        OrderTab tab = OrderTab.getByOrderType(data.getOrderType());
        // An order type without a tab gets no preferences, so such orders are never dropped or
        // auto-accepted.
        preferences = tab != null ? new FilterPreferences(app, tab.tabId) : null;
    }

    /**
     * True when the order is to be dropped.
     */
    public boolean isFilter() {
        // The driver's master switch comes first; each check below also needs its own tab flag.
        if (preferences == null || !preferences.isFilterEnable()) {
            return false;
        }
        // Any single check that matches drops the order. A check passes when its filter is off or
        // has no value.
        return isFilteredByRadius() || isFilteredByPrice() || isFilteredByDestination();
    }

    public boolean isAutoAccept() {
        // Unlike isFilter, this does not depend on the master filter switch.
        return preferences != null && preferences.isAutoAcceptFilterEnabled() && preferences.isAutoAccept();
    }

    private boolean isFilteredByRadius() {
        double radius = preferences.getRadius();
        Location location = app.getLocationManager().getLastLocation();
        // Coordinates 0,0 are taken as no pickup point, so such orders pass. A radius of 2 km is
        // compared with 2000, so the distance is in metres.
        if (!preferences.isRadiusFilterEnabled() || radius <= 0 || location == null
                || (data.getLat() == 0 && data.getLng() == 0)) {
            return false;
        }
        return LocationUtils.distanceBetween(location.getLatitude(), location.getLongitude(),
                data.getLat(), data.getLng()) > radius * 1000;
    }

    /**
     * An order without a fixed price (0, priced by the taximeter) passes.
     */
    private boolean isFilteredByPrice() {
        double minPrice = preferences.getMinPrice();
        return preferences.isPriceFilterEnabled() && minPrice > 0
                && data.getPrice() > 0 && data.getPrice() < minPrice;
    }

    private boolean isFilteredByDestination() {
        String destination = preferences.getDestination();
        if (!preferences.isDestinationFilterEnabled() || destination.isEmpty()) {
            return false;
        }
        String address = data.getDestinationAddress();
        // Once this filter is on, an order with no destination address is dropped. Matching
        // ignores case and looks for a substring: "air" matches "Airport road".
        return address == null
                || !address.toLowerCase(Locale.getDefault()).contains(destination.toLowerCase(Locale.getDefault()));
    }
}
