// Stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), a map renderer: plain. Draws
// the lines of a source.
package com.mapbox.mapboxsdk.style.layers;

public class LineLayer extends Layer {
    private final String mSourceId;

    public LineLayer(String layerId, String sourceId) {
        super(layerId);
        mSourceId = sourceId;
    }

    public String getSourceId() {
        return mSourceId;
    }
}
