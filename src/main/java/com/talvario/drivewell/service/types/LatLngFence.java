/*
 * Stores a named geographic point with an accuracy value and a creation time from `Clock.now()`.
 * It also tracks whether the fence has been created, a flag that starts false and changes only
 * through `setCreated`. Distances are measured with `Location.distanceBetween` to another fence or
 * to a tuple `Location`.
 */
package com.talvario.drivewell.service.types;

import android.location.Location;
import android.support.annotation.NonNull;

import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.Clock;

public class LatLngFence {

    public static final String USER_FENCE = "USER_FENCE";
    public static final String PARKED_FENCE = "PARKED_FENCE";

    public final long ts;
    public final double lat;
    public final double lon;
    public final float accuracy;
    public final String name;
    private boolean created;

    public LatLngFence(double lat, double lon, float accuracy, String name) {
        ts = Clock.now();
        created = false;
        this.lat = lat;
        this.lon = lon;
        this.accuracy = accuracy;
        this.name = name;
    }

    public void setCreated(boolean created) {
        this.created = created;
    }

    public boolean isCreated() {
        return created;
    }

    @Override
    public String toString() {
        // Latitude and longitude appear only when `AppConfiguration.showPii()` is true. Otherwise
        // just the accuracy and the name are printed.
        return "LatLngFence{" +
                (AppConfiguration.showPii() ? ("lat=" + lat + " ") : "") +
                (AppConfiguration.showPii() ? ("lon=" + lon) : "") +
                " acc=" + accuracy +
                " name='" + name + '}';
    }

    /**
     * `Location.distanceBetween` writes the distance in meters into the first element of the
     * result array, and that value is returned.
     */
    public float distanceTo(@NonNull LatLngFence latLngFence) {
        float[] result = new float[1];
        Location.distanceBetween(lat, lon, latLngFence.lat, latLngFence.lon, result);
        return result[0];
    }

    /**
     * Works the same as the fence overload, but takes the other point's coordinates from the tuple
     * `Location`.
     */
    public float distanceTo(@NonNull com.talvario.drivewell.service.tuple.Location location) {
        float[] result = new float[1];
        Location.distanceBetween(lat, lon, location.lat, location.lon, result);
        return result[0];
    }
}
