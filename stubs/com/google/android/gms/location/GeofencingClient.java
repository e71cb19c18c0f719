// Stand-in for Google Play services location (com.google.android.gms.location): a host service on the
// phone, not served by a registry. Plain: keeps the geofences added (by request id) with their PendingIntent;
// no monitoring host runs here, so no transition is ever sent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GeofencingClient {
    static final Map<String, Geofence> sFences = new HashMap<>();
    private static final Map<String, PendingIntent> sIntents = new HashMap<>();

    GeofencingClient(Context context) {
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (sFences) {
            for (Geofence g : request.geofences) {
                sFences.put(g.requestId, g);
                sIntents.put(g.requestId, pendingIntent);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (sFences) {
            Iterator<Map.Entry<String, PendingIntent>> it = sIntents.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, PendingIntent> entry = it.next();
                if (entry.getValue().equals(pendingIntent)) {
                    sFences.remove(entry.getKey());
                    it.remove();
                }
            }
        }
        return Tasks.forResult(null);
    }
}
