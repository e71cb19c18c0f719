/*
 * Receives fused location broadcasts for the two actions used by LocationManager2 and takes the
 * newest fix from each result. It rebroadcasts that fix inside the app as LOCATION_RECEIVED, with
 * the fix under the LOCATION_DATA extra. A fix identical in latitude, longitude, time and accuracy
 * to the previously forwarded one is dropped, and other actions are only logged.
 */
package com.talvario.drivewell.service.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.service.CLog;
import com.google.android.gms.location.LocationResult;

public class LocationReceiver extends BroadcastReceiver {

    /**
     * Last forwarded fix, shared by both actions and kept only for the life of the process, so a
     * network fix equal to the previous GPS fix is also dropped.
     */
    private static Location lastLocation;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Called for every broadcast, before the action is checked.
        CmtService.init(context, "LocationReceiver", intent);

        if ("com.talvario.location.action.ACTION_LOCATION_GPS".equals(action) || "com.talvario.location.action.ACTION_LOCATION_NETLOC".equals(action)) {
            if (!LocationResult.hasResult(intent)) {
                return;
            }
            LocationResult result = LocationResult.extractResult(intent);
            if(result != null) {
                // Only the newest fix of a batched result is forwarded; earlier fixes in the same
                // result are not.
                Location location = result.getLastLocation();
                if (location != null) {

                    // only forward the location when it differs from the previous one
                    String reason = null;
                    if (lastLocation == null) {
                        reason = "wasNull";
                    } else if (lastLocation.getLatitude() != location.getLatitude()) {
                        reason = "lat";
                    } else if (lastLocation.getLongitude() != location.getLongitude()) {
                        reason = "lon";
                    } else if (lastLocation.getTime() != location.getTime()) {
                        reason = "time";
                    } else if (lastLocation.getAccuracy() != location.getAccuracy()) {
                        reason = "acc";
                    }

                    if (reason != null) {
                        Intent intentLocationReceived = new Intent("com.talvario.action.LOCATION_RECEIVED");
                        intentLocationReceived.putExtra("com.talvario.extra.LOCATION_DATA", location);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intentLocationReceived);
                        // Set only after forwarding, so each comparison is against the last fix
                        // actually sent.
                        lastLocation = location;
                    }
                } else {
                    CLog.w("LocationReceiver", "received null location " + action);
                }
            }else{
                CLog.w("LocationReceiver", "received empty result " + action);
            }
        } else {
            CLog.w("LocationReceiver", "unexpected action=" + action);
        }
    }
}
