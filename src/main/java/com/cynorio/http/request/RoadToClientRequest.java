/*
 * Asks an OSRM-style routing server for a driving route from the current location to the order's
 * point. The first route returned becomes an osmdroid Road with its duration, length in kilometers
 * and decoded geometry. getUrl decides whether a request can be made, and request returns null
 * when it cannot or when no route comes back. equals and hashCode include the location and the
 * order.
 */
package com.cynorio.http.request;

import android.location.Location;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.json.osrm.OsrmRoad;
import com.cynorio.json.osrm.Route;

import java.util.Locale;

import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.utils.PolylineEncoder;

public class RoadToClientRequest extends HttpRequest<Road> {

    /**
     * Each point is written as longitude,latitude, the order OSRM expects, with the start point
     * before the destination.
     */
    private String URL = app.getPreferences().getRoutingServerUrl() + "/route/v1/driving/%f,%f;%f,%f";
    /**
     * Two minutes in milliseconds: 2 * 60 * 1000 = 120000.
     */
    private static final int CACHE_TIME = 2 * 60 * 1000;
    private final Location location;
    private final Order order;

    public RoadToClientRequest(App app, Location location, Order order) {
        super(app);
        this.location = location;
        this.order = order;
    }

    @Override
    public Road request() throws Exception {
        String url = getUrl();
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String response = client.get(url);
        if (response == null) {
            return null;
        }
        OsrmRoad road = new Gson().fromJson(response, OsrmRoad.class);
        Road result = new Road();
        // An empty routes list means no route was found, so null is returned rather than an empty
        // Road.
        if (road.getRoutes().isEmpty()) {
            return null;
        }
        Route route = road.getRoutes().get(0);
        result.mDuration = route.getDuration();
        // OSRM gives distance in meters, so dividing by 1000 gives kilometers; for example, 2500 m
        // becomes 2.5.
        result.mLength = route.getDistance() / 1000.0;
        result.mRouteHigh = PolylineEncoder.decode(route.getGeometry(), 10, false);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        RoadToClientRequest that = (RoadToClientRequest) o;

        if (location != null ? !location.equals(that.location) : that.location != null)
            return false;
        return order != null ? order.equals(that.order) : that.order == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (order != null ? order.hashCode() : 0);
        return result;
    }

    @Override
    public int getCacheTime() {
        return CACHE_TIME;
    }

    @Override
    public String getUrl() {
        // A missing location or order, or an order with a latitude or longitude of zero or below,
        // gives an empty URL, so request returns null without any network call.
        return location != null && order != null && order.lat > 0 && order.lng > 0 ?
                String.format(Locale.US, URL, location.getLongitude(), location.getLatitude(),
                        order.lng, order.lat) : "";
    }
}
