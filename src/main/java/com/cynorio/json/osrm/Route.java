package com.cynorio.json.osrm;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One OSRM route: metres, seconds, the polyline (precision 1e5) and, with steps=true, its legs.
 */
public class Route {

    /**
     * Metres and seconds; Gson leaves 0 when either field is absent.
     */
    @SerializedName("distance")
    private double distance;

    @SerializedName("duration")
    private double duration;

    @SerializedName("geometry")
    private String geometry;

    /**
     * The initializer covers a missing field, but an explicit null still reaches it, hence the
     * getter's check.
     */
    @SerializedName("legs")
    private List<Leg> legs = new ArrayList<>();

    public double getDistance() {
        return distance;
    }

    public double getDuration() {
        return duration;
    }

    public String getGeometry() {
        return geometry;
    }

    /**
     * Never null.
     */
    public List<Leg> getLegs() {
        return legs != null ? legs : new ArrayList<Leg>();
    }
}
