// Stand-in for Google Play services location (com.google.android.gms.location): a host service on the
// phone, not served by a registry. Plain: a geofence transition read from the intent that reports it (extras
// EXTRA_ERROR_CODE, EXTRA_TRANSITION and EXTRA_GEOFENCE_IDS).
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    static final String EXTRA_ERROR_CODE = "com.google.android.location.intent.extra.error_code";
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_ids";

    private final int mErrorCode;
    private final int mTransition;
    private final List<Geofence> mGeofences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> geofences) {
        mErrorCode = errorCode;
        mTransition = transition;
        mGeofences = geofences;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        List<Geofence> fences = new ArrayList<>();
        String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
        if (ids != null) {
            synchronized (GeofencingClient.sFences) {
                for (String id : ids) {
                    Geofence g = GeofencingClient.sFences.get(id);
                    fences.add(g != null ? g : new Geofence.Builder().setRequestId(id)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).setCircularRegion(0, 0, 1).build());
                }
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1), intent.getIntExtra(EXTRA_TRANSITION, -1), fences);
    }

    public boolean hasError() {
        return mErrorCode != -1;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public int getGeofenceTransition() {
        return mTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return mGeofences;
    }
}
