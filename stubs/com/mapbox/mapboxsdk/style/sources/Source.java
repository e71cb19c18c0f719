// Stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), a map renderer: plain. A source
// of map data, named by its id.
package com.mapbox.mapboxsdk.style.sources;

public abstract class Source {
    private final String mId;

    protected Source(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
