package com.cynorio.location;

import android.location.Location;

import java.util.Locale;

/**
 * A copy of a platform fix, with a short form for the logs.
 */
public class GPSLocation extends Location {

    public GPSLocation(Location location) {
        // The fix is copied, so later changes to the platform fix do not reach it.
        super(location);
    }

    @Override
    public String toString() {
        // Locale.US keeps dots in the numbers whatever the device language.
        return String.format(Locale.US, "%s %.6f,%.6f acc: %.1f speed: %.1f time: %d",
                getProvider(), getLatitude(), getLongitude(), getAccuracy(), getSpeed(), getTime());
    }
}
