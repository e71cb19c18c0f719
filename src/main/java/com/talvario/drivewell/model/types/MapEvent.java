package com.talvario.drivewell.model.types;

import java.util.Date;

/**
 * A scored event on a trip map. value is the peak acceleration in m/s^2; a speed or duration of
 * -1 was not measured.
 */
public class MapEvent {
    public final MapEventType eventType;
    public final Date ts;
    public final float lat;
    public final float lon;
    public final double value;
    public final boolean isSevere;
    public final double speedKmh;
    public final double speedLimitKmh;
    public final float speedDeltaKmh;
    public final float durationSec;
    public final float durationForSpeedDeltaSec;
    public final float turnDps;

    public MapEvent(MapEventType eventType, Date ts, float lat, float lon, double value, boolean isSevere,
                    double speedKmh, double speedLimitKmh, float speedDeltaKmh, float durationSec,
                    float durationForSpeedDeltaSec, float turnDps) {
        this.eventType = eventType;
        this.ts = ts;
        this.lat = lat;
        this.lon = lon;
        this.value = value;
        this.isSevere = isSevere;
        this.speedKmh = speedKmh;
        this.speedLimitKmh = speedLimitKmh;
        this.speedDeltaKmh = speedDeltaKmh;
        this.durationSec = durationSec;
        this.durationForSpeedDeltaSec = durationForSpeedDeltaSec;
        this.turnDps = turnDps;
    }

    public MapEventType getEventType() {
        return eventType;
    }

    @Override
    public String toString() {
        return "MapEvent{" + eventType + ", ts=" + ts + ", " + lat + ", " + lon + ", value=" + value
                + ", severe=" + isSevere + "}";
    }
}
