package com.talvario.drivewell.model.types;

import java.util.List;

/**
 * The map data of a trip: its route points and their bounding box.
 */
public abstract class MapTrip {
    public static class BoundingBox {
        public double minLat;
        public double maxLat;
        public double minLon;
        public double maxLon;

        @Override
        public String toString() {
            return "BoundingBox{" + minLat + ".." + maxLat + ", " + minLon + ".." + maxLon + "}";
        }
    }

    public final List<LatLng> points;
    public final BoundingBox boundingBox;

    /**
     * The box spans all points; with no points it is all zero.
     */
    protected MapTrip(List<LatLng> points) {
        this.points = points;
        this.boundingBox = new BoundingBox();
        boolean first = true;
        for (LatLng p : points) {
            if (first || p.lat < boundingBox.minLat) boundingBox.minLat = p.lat;
            if (first || p.lat > boundingBox.maxLat) boundingBox.maxLat = p.lat;
            if (first || p.lon < boundingBox.minLon) boundingBox.minLon = p.lon;
            if (first || p.lon > boundingBox.maxLon) boundingBox.maxLon = p.lon;
            first = false;
        }
    }
}
