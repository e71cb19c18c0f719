// Stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), a map renderer: plain. A marker
// on the map, made from its options.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Marker {
    private final LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private final Icon mIcon;

    public Marker(MarkerOptions options) {
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mSnippet = options.mSnippet;
        mIcon = options.mIcon;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public Icon getIcon() {
        return mIcon;
    }
}
