// Stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), a map renderer: plain. Makes
// marker icons from bitmaps and drawable resources.
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class IconFactory {
    private static IconFactory sInstance;

    private final Context mContext;

    private IconFactory(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized IconFactory getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new IconFactory(context);
        }
        return sInstance;
    }

    public Icon fromBitmap(Bitmap bitmap) {
        return new Icon(bitmap);
    }

    public Icon fromResource(int resourceId) {
        return new Icon(BitmapFactory.decodeResource(mContext.getResources(), resourceId));
    }
}
