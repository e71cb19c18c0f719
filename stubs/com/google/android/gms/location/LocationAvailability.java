// Stand-in for Google Play services location (com.google.android.gms.location): a host service on the
// phone, not served by a registry. Whether locations can be had, from a location PendingIntent: a fix
// means yes; the framework's LocationManager.KEY_PROVIDER_ENABLED extra says whether the provider is on.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.LocationManager;

public final class LocationAvailability {
    private final boolean mAvailable;

    private LocationAvailability(boolean available) {
        mAvailable = available;
    }

    /** Null when the intent says nothing about availability. */
    public static LocationAvailability extractLocationAvailability(Intent intent) {
        if (intent == null) {
            return null;
        }
        if (intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED)) {
            return new LocationAvailability(intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, false));
        }
        if (LocationResult.hasResult(intent)) {
            return new LocationAvailability(true);
        }
        return null;
    }

    public boolean isLocationAvailable() {
        return mAvailable;
    }
}
