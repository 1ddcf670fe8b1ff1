package com.cynorio.json.osrm;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A route between two waypoints; steps are there only when asked for (steps=true).
 */
public class Leg {

    /**
     * The initializer covers a missing field, but an explicit JSON null sets it to null, hence the
     * getter's check.
     */
    @SerializedName("steps")
    private List<Step> steps = new ArrayList<>();

    /**
     * Never null.
     */
    public List<Step> getSteps() {
        return steps != null ? steps : new ArrayList<Step>();
    }
}
