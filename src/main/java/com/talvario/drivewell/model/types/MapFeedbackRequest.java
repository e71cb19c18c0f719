package com.talvario.drivewell.model.types;

/**
 * The user's feedback on an event of a trip map. expectedSpeedLimitKph is always in km/h;
 * isMiles says which units the user entered it in.
 */
public class MapFeedbackRequest {
    public String driveId;
    public MapEventType eventType;
    public double expectedSpeedLimitKph;
    public boolean isMiles;
    public String text;
    public MapFeedbackCamera camera;
    public MapFeedbackMarker marker;

    public MapFeedbackRequest(String driveId, MapEventType eventType, double expectedSpeedLimitKph,
                              boolean isMiles, String text, MapFeedbackCamera camera, MapFeedbackMarker marker) {
        this.driveId = driveId;
        this.eventType = eventType;
        this.expectedSpeedLimitKph = expectedSpeedLimitKph;
        this.isMiles = isMiles;
        this.text = text;
        this.camera = camera;
        this.marker = marker;
    }
}
