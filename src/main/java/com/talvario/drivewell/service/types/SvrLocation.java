package com.talvario.drivewell.service.types;

import com.talvario.drivewell.service.tuple.Location;

/**
 * The location sent with an SVR alert; ts in whole seconds, like the alert's other times.
 */
public class SvrLocation {
    final double lat;
    final double lon;
    final float acc;
    final float sp;
    final long ts;

    public SvrLocation(Location location) {
        lat = location.lat;
        lon = location.lon;
        acc = location.acc;
        sp = location.sp;
        ts = location.epoch / 1000;
    }

    @Override
    public String toString() {
        return "{acc=" + acc + ", sp=" + sp + ", ts=" + ts + "}";
    }
}
