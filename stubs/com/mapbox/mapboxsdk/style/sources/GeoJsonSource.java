// Stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), a map renderer: plain. Map data
// given as GeoJSON features.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.services.commons.geojson.FeatureCollection;

public class GeoJsonSource extends Source {
    private FeatureCollection mFeatures;

    public GeoJsonSource(String id) {
        super(id);
    }

    public void setGeoJson(FeatureCollection features) {
        mFeatures = features;
    }

    public FeatureCollection getFeatureCollection() {
        return mFeatures;
    }
}
