package com.talvario.drivewell.model.types;

import java.util.Date;

/**
 * A waypoint of a scored route. The line types come from the display codes: the first code that
 * is a primary type gives primaryLineType (NORMAL if none), the first secondary one gives
 * secondaryLineType; a phone moved at the waypoint (phoneMotion not 0) makes it DISTRACTED too.
 */
public class MapWaypoint {
    public final float lat;
    public final float lon;
    public final Date ts;
    public final double avgSpeedKmh;
    public final double maxSpeedKmh;
    public final double speedLimitKmh;
    public final int phoneMotion;
    public final boolean prepended;
    public final MapPrimaryLineType primaryLineType;
    public final MapSecondaryLineType secondaryLineType;

    public MapWaypoint(float lat, float lon, Date ts, double avgSpeedKmh, double maxSpeedKmh,
                       double speedLimitKmh, int phoneMotion, int[] displayCodes, boolean prepended) {
        this.lat = lat;
        this.lon = lon;
        this.ts = ts;
        this.avgSpeedKmh = avgSpeedKmh;
        this.maxSpeedKmh = maxSpeedKmh;
        this.speedLimitKmh = speedLimitKmh;
        this.phoneMotion = phoneMotion;
        this.prepended = prepended;

        MapPrimaryLineType primary = null;
        MapSecondaryLineType secondary = null;
        if (displayCodes != null) {
            for (int code : displayCodes) {
                if (primary == null) {
                    primary = MapPrimaryLineType.fromCode(code);
                }
                if (secondary == null) {
                    secondary = MapSecondaryLineType.fromCode(code);
                }
            }
        }
        if (secondary == null && phoneMotion != 0) {
            secondary = MapSecondaryLineType.DISTRACTED;
        }
        this.primaryLineType = primary != null ? primary : MapPrimaryLineType.NORMAL;
        this.secondaryLineType = secondary != null ? secondary : MapSecondaryLineType.NONE;
    }

    @Override
    public String toString() {
        return "MapWaypoint{" + lat + ", " + lon + ", ts=" + ts + ", primary=" + primaryLineType
                + ", secondary=" + secondaryLineType + "}";
    }
}
