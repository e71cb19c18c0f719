// Stand-in for Google Play services location (com.google.android.gms.location): a host service on the
// phone, not served by a registry. The fixes a location PendingIntent carries: the framework's
// LocationManager.KEY_LOCATION_CHANGED extra.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.Collections;
import java.util.List;

public final class LocationResult {
    private final List<Location> mLocations;

    private LocationResult(List<Location> locations) {
        mLocations = locations;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED) instanceof Location;
    }

    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        return new LocationResult(Collections.singletonList((Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED)));
    }

    /** The newest fix in the result. */
    public Location getLastLocation() {
        return mLocations.isEmpty() ? null : mLocations.get(mLocations.size() - 1);
    }
}
