package com.talvario.drivewell.model.types;

/**
 * Where the map looked when the user sent feedback.
 */
public class MapFeedbackCamera {
    public double lat;
    public double lon;
    public double zoom;

    public MapFeedbackCamera(double lat, double lon, double zoom) {
        this.lat = lat;
        this.lon = lon;
        this.zoom = zoom;
    }
}
