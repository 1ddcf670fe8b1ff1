/*
 * Gson target for an OSRM route response; only the list of routes is read.
 */
package com.cynorio.json.osrm;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * An OSRM v5 route response.
 */
public class OsrmRoad {

    @SerializedName("routes")
    private List<Route> routes = new ArrayList<>();

    /**
     * Never null.
     */
    public List<Route> getRoutes() {
        // An explicit null in the JSON becomes an empty list here.
        return routes != null ? routes : new ArrayList<Route>();
    }
}
