/*
 * Holds a compact location snapshot for live tracking, either copied from a tuple `Location` or
 * built from position and time alone. Coordinates are kept as floats. The optional altitude,
 * accuracy, speed and bearing values are boxed so the simplified form can leave them null.
 */
package com.talvario.drivewell.service.types;

import android.support.annotation.NonNull;

import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.tuple.Location;

public class LiveTrackingLocation {
    private final float lat;
    private final float lon;
    private final Float alt;
    private final Float acc;
    private final Float sp;
    private final Float b;
    private final long epoch;

    /**
     * Latitude, longitude and altitude are narrowed from double to float, which keeps about seven
     * significant digits.
     */
    public LiveTrackingLocation(@NonNull Location location) {
        lat = (float) location.lat;
        lon = (float) location.lon;
        alt = (float) location.alt;
        acc = location.acc;
        sp = location.sp;
        b = location.b;
        epoch = location.epoch;
    }

    /*
     * A simplified location with only position and time
     */
    public LiveTrackingLocation(float lat, float lon, long ts) {
        this.lat = lat;
        this.lon = lon;
        alt = null;
        acc = null;
        sp = null;
        b = null;
        epoch = ts;
    }

    @Override
    public String toString() {
        // Coordinates are replaced with "X" unless phone telematics logging is enabled. The
        // optional fields print as "null" for the simplified form.
        return "LiveTrackingLocation{" +
                "lat=" + (AppConfiguration.enablePhoneTelematicsLogging() ? lat : "X") +
                ", lon=" + (AppConfiguration.enablePhoneTelematicsLogging() ? lon : "X") +
                ", alt=" + alt +
                ", acc=" + acc +
                ", sp=" + sp +
                ", b=" + b +
                ", epoch=" + epoch +
                '}';
    }
}
