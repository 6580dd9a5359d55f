package com.obvarex.android.chinawalking.io.util;

import android.location.Location;

/**
 * Location checks for the importers.
 */
public class LocationUtils {

    private LocationUtils() {
    }

    /**
     * A location is valid when its latitude is within -90..90 and its longitude within -180..180.
     */
    public static boolean isValidLocation(Location location) {
        return location != null && Math.abs(location.getLatitude()) <= 90
                && Math.abs(location.getLongitude()) <= 180;
    }
}
