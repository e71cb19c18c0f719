package com.talvario.drivewell.model.types;

/**
 * The marker the user's map feedback is about.
 */
public class MapFeedbackMarker {
    public double lat;
    public double lon;
    public String title;
    public String snippet;

    public MapFeedbackMarker(double lat, double lon, String title, String snippet) {
        this.lat = lat;
        this.lon = lon;
        this.title = title;
        this.snippet = snippet;
    }
}
