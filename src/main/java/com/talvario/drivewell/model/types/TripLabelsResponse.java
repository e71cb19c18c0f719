package com.talvario.drivewell.model.types;

import java.util.List;

/**
 * The trip labels the server holds; the body of set_drive_labels as well.
 */
public class TripLabelsResponse extends AppServerResponse {
    public List<TripLabel> labels;

    public TripLabelsResponse(List<TripLabel> labels) {
        this.labels = labels;
    }

    @Override
    public String toString() {
        return "TripLabelsResponse{labels=" + labels + "} " + super.toString();
    }
}
