package com.cynorio.json.osrm;

import com.google.gson.annotations.SerializedName;

/**
 * One manoeuvre of a leg: metres and seconds.
 */
public class Step {

    /**
     * Metres; RoadRequest divides by 1000 to get km.
     */
    @SerializedName("distance")
    private double distance;

    @SerializedName("duration")
    private double duration;

    public double getDistance() {
        return distance;
    }

    public double getDuration() {
        return duration;
    }
}
