// Stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), a map renderer: plain. Holds
// the access token; no tiles or styles are fetched.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox sInstance;

    private final String mAccessToken;

    private Mapbox(String accessToken) {
        mAccessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (sInstance == null || accessToken != null && !accessToken.equals(sInstance.mAccessToken)) {
            sInstance = new Mapbox(accessToken);
        }
        return sInstance;
    }
}
