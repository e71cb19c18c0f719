// Stand-in for Google Play services location (com.google.android.gms.location): a host service on the
// phone, not served by a registry. Plain: hands out the activity recognition client.
package com.google.android.gms.location;

import android.content.Context;

public final class ActivityRecognition {
    private ActivityRecognition() {
    }

    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient(context);
    }
}
