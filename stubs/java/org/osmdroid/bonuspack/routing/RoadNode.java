// Stand-in for osmbonuspack's RoadNode, written from its callers.
package org.osmdroid.bonuspack.routing;

/** One step of a Road. */
public class RoadNode {

    /** Seconds. */
    public double mDuration;

    /** Kilometres. */
    public double mLength;

    public RoadNode() {
    }
}
