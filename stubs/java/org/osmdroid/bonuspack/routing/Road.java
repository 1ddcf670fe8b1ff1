// Stand-in for osmbonuspack's Road, written from its callers.
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

/** A route: its total duration and length, its shape and its steps. */
public class Road {

    /** Seconds. */
    public double mDuration;

    /** Kilometres. */
    public double mLength;

    public ArrayList<GeoPoint> mRouteHigh = new ArrayList<>();

    public ArrayList<RoadNode> mNodes = new ArrayList<>();

    public Road() {
    }
}
