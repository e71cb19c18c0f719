package com.talvario.drivewell.model.types;

/**
 * A point of a route, in degrees.
 */
public class LatLng {
    public final double lat;
    public final double lon;

    public LatLng(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public String toString() {
        return "LatLng{" + lat + ", " + lon + "}";
    }
}
