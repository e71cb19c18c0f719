package com.talvario.drivewell.api;

/**
 * A location fix reduced to time, position and source.
 */
public class SimpleLocation {
    private final long ts;
    private final double lat;
    private final double lon;
    private final double alt;
    private final LocationSource source;

    public SimpleLocation(long ts, double lat, double lon, double alt, LocationSource source) {
        this.ts = ts;
        this.lat = lat;
        this.lon = lon;
        this.alt = alt;
        this.source = source;
    }

    public long getTimestamp() {
        return ts;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }

    public LocationSource getSource() {
        return source;
    }

    @Override
    public String toString() {
        return "SimpleLocation [ts=" + ts + ", lat=" + lat + ", lon=" + lon + ", alt=" + alt + ", source=" + source + "]";
    }
}
