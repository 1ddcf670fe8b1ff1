package com.cynorio.taximeter;

import android.location.Location;

import java.util.ArrayDeque;

/**
 * The last few fixes, for a steadier speed reading than a single fix gives.
 */
public class LocationBuffer {
    private static final int SIZE = 5;

    private final ArrayDeque<Location> locations = new ArrayDeque<>();

    public synchronized void add(Location location) {
        // At most SIZE fixes are kept: the oldest is dropped before the new one is added, so the
        // mean covers only the latest five.
        if (locations.size() == SIZE) {
            locations.removeFirst();
        }
        locations.addLast(location);
    }

    public synchronized void clear() {
        locations.clear();
    }

    /**
     * The mean speed of the buffered fixes in km/h, 0 when empty.
     */
    public synchronized int speed() {
        if (locations.isEmpty()) {
            return 0;
        }
        float sum = 0;
        for (Location location : locations) {
            sum += location.getSpeed();
        }
        // getSpeed is in m/s and 3.6 turns it into km/h, e.g. fixes of 8, 10 and 12 m/s average 10
        // m/s, which gives 36.
        return Math.round(sum / locations.size() * 3.6f);
    }
}
