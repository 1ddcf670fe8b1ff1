/*
 * Asks a routing server for a driving route between two locations and turns the first route it
 * returns into an osmdroid Road. getUrl builds the OSRM-style query from the routing server URL in
 * the preferences. request() replaces the default JSON parsing: it converts metres to kilometres,
 * keeps seconds, and adds one node for each step of every leg. Null comes back when either
 * location is missing, the body is empty, or no route is returned.
 */
package com.cynorio.http.request;

import android.location.Location;

import com.cynorio.App;
import com.cynorio.json.osrm.Leg;
import com.cynorio.json.osrm.OsrmRoad;
import com.cynorio.json.osrm.Route;
import com.cynorio.json.osrm.Step;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Locale;

import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadNode;
import org.osmdroid.bonuspack.utils.PolylineEncoder;

/**
 * A driving route between two fixes, with one RoadNode per OSRM step (length in km, duration in
 * s); the taximeter uses it to fill GPS gaps.
 */
public class RoadRequest extends HttpRequest<Road> {

    private final Location from;
    private final Location to;

    public RoadRequest(App app, Location from, Location to) {
        super(app);
        this.from = from;
        this.to = to;
    }

    /**
     * Locale.US keeps a decimal point in the coordinates, and %f prints six decimals, so 27.5
     * becomes 27.500000.
     */
    @Override
    public String getUrl() {
        // OSRM takes longitude before latitude.
        return from == null || to == null ? null :
                String.format(Locale.US, "%s/route/v1/driving/%f,%f;%f,%f?steps=true",
                        app.getPreferences().getRoutingServerUrl(),
                        from.getLongitude(), from.getLatitude(), to.getLongitude(), to.getLatitude());
    }

    @Override
    public Road request() throws Exception {
        String url = getUrl();
        if (url == null) {
            return null;
        }
        String response = client.get(url);
        if (response == null) {
            return null;
        }
        OsrmRoad osrmRoad = new Gson().fromJson(response, OsrmRoad.class);
        if (osrmRoad.getRoutes().isEmpty()) {
            return null;
        }
        Route route = osrmRoad.getRoutes().get(0);
        Road road = new Road();
        road.mDuration = route.getDuration();
        // The route distance arrives in metres and Road stores kilometres, so 2500 m becomes 2.5.
        road.mLength = route.getDistance() / 1000.0;
        road.mRouteHigh = PolylineEncoder.decode(route.getGeometry(), 10, false);
        road.mNodes = new ArrayList<>();
        for (Leg leg : route.getLegs()) {
            for (Step step : leg.getSteps()) {
                RoadNode node = new RoadNode();
                // Only each node's length and duration are set here; a step of 800 m becomes 0.8.
                node.mLength = step.getDistance() / 1000.0;
                node.mDuration = step.getDuration();
                road.mNodes.add(node);
            }
        }
        return road;
    }
}
