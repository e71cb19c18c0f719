// Stand-in for Google Play services location (com.google.android.gms.location): a host service on the
// phone, not served by a registry. The fused location client hands each request on to the framework's
// android.location.LocationManager (GPS for high accuracy, else the network provider), so the fixes
// that LocationManager gives reach the app's PendingIntent, read back through LocationResult.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    /** Pending end of each request made with an expiration duration, by its PendingIntent. */
    private static final Map<PendingIntent, Runnable> sExpiries = new HashMap<>();

    private final Context mContext;
    private final LocationManager mLocationManager;

    FusedLocationProviderClient(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest fix any enabled provider knows, or null. */
    public Task<Location> getLastLocation() {
        Location best = null;
        try {
            for (String provider : mLocationManager.getProviders(true)) {
                Location l = mLocationManager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(best);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final PendingIntent pendingIntent) {
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER
                : request.priority == LocationRequest.PRIORITY_NO_POWER ? LocationManager.PASSIVE_PROVIDER
                : LocationManager.NETWORK_PROVIDER;
        long minTime = request.fastestInterval >= 0 ? Math.min(request.fastestInterval, request.interval) : request.interval;
        try {
            mLocationManager.requestLocationUpdates(provider, minTime, request.smallestDisplacement, pendingIntent);
        } catch (SecurityException | IllegalArgumentException e) {
            return Tasks.forException(e);
        }
        Runnable expiry = null;
        if (request.expirationDuration != Long.MAX_VALUE) {
            expiry = new Runnable() {
                @Override
                public void run() {
                    removeLocationUpdates(pendingIntent);
                }
            };
        }
        setExpiry(pendingIntent, expiry, request.expirationDuration);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent pendingIntent) {
        setExpiry(pendingIntent, null, 0);
        mLocationManager.removeUpdates(pendingIntent);
        return Tasks.forResult(null);
    }

    private static void setExpiry(PendingIntent pendingIntent, Runnable expiry, long delayMillis) {
        Handler handler = new Handler(Looper.getMainLooper());
        synchronized (sExpiries) {
            Runnable old = sExpiries.remove(pendingIntent);
            if (old != null) {
                handler.removeCallbacks(old);
            }
            if (expiry != null) {
                sExpiries.put(pendingIntent, expiry);
                handler.postDelayed(expiry, delayMillis);
            }
        }
    }
}
