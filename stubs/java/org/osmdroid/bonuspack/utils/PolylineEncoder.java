// Stand-in for osmbonuspack's PolylineEncoder, written from its callers.
package org.osmdroid.bonuspack.utils;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

/** Decodes an encoded polyline (the Google format that OSRM's "geometry" uses). */
public final class PolylineEncoder {

    private PolylineEncoder() {
    }

    /**
     * precision scales the integers to degrees as value * precision / 1e6: 10 for 1e5
     * polylines, 1 for 1e6 ones. With hasAltitude every point has a third value, scaled alike.
     */
    public static ArrayList<GeoPoint> decode(String encoded, int precision, boolean hasAltitude) {
        ArrayList<GeoPoint> points = new ArrayList<>();
        if (encoded == null) {
            return points;
        }
        double scale = precision / 1e6;
        int[] pos = {0};
        long lat = 0;
        long lng = 0;
        long alt = 0;
        while (pos[0] < encoded.length()) {
            lat += next(encoded, pos);
            lng += next(encoded, pos);
            if (hasAltitude) {
                alt += next(encoded, pos);
                points.add(new GeoPoint(lat * scale, lng * scale, alt * scale));
            } else {
                points.add(new GeoPoint(lat * scale, lng * scale));
            }
        }
        return points;
    }

    /** Reads one signed value: 5-bit chunks, low chunk first, 0x20 = more follow, +63 offset. */
    private static long next(String s, int[] pos) {
        long result = 0;
        int shift = 0;
        int chunk;
        do {
            if (pos[0] >= s.length()) {
                throw new IllegalArgumentException("Truncated polyline");
            }
            chunk = s.charAt(pos[0]++) - 63;
            result |= (long) (chunk & 0x1f) << shift;
            shift += 5;
        } while (chunk >= 0x20);
        return (result & 1) != 0 ? ~(result >> 1) : result >> 1;
    }
}
