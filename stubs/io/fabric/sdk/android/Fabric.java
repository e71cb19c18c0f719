// Stand-in for Fabric (io.fabric.sdk.android), the crash-reporting kit host: plain. with() keeps the
// kits it is given; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static Fabric sInstance;

    private final Object[] mKits;

    private Fabric(Object[] kits) {
        mKits = kits;
    }

    public static synchronized Fabric with(Context context, Object... kits) {
        sInstance = new Fabric(kits);
        Log.i("Fabric", "initialized with " + kits.length + " kit(s)");
        return sInstance;
    }
}
