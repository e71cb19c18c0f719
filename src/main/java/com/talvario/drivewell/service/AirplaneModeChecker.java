package com.talvario.drivewell.service;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.tuple.Location;

/**
 * The phone's radio and location settings.
 */
public class AirplaneModeChecker {
    private static final String TAG = "AirplaneModeChecker";
    private static final String LAST_KNOWN_LOCATION = "AIRPLANE_MODE_CHECKER_LAST_LOCATION";

    public static boolean isAirplaneModeOn(@NonNull Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isNetworkLocationEnabled(@NonNull Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Location services are on at the Android level.
     */
    public static boolean isLocationServiceOn(@NonNull Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 28) {
            return lm.isLocationEnabled();
        }
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
    }

    public static boolean isLocationEnabled(@NonNull Context context) {
        return isLocationServiceOn(context);
    }

    /**
     * Mock locations are allowed in the developer settings, or the last fix came from a mock
     * provider.
     */
    public static boolean isMockLocationEnabled(@NonNull Context context) {
        if ("1".equals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION))) {
            return true;
        }
        Location last = getLastKnownLocation(context);
        return last != null && Boolean.TRUE.equals(last.isFromMockProvider);
    }

    /**
     * The newest fix any provider holds, else the one adjustLocation kept; null without either
     * (or without location permission and a kept fix).
     */
    public static Location getLastKnownLocation(@NonNull Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            android.location.Location best = null;
            for (String provider : lm.getProviders(true)) {
                android.location.Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
            if (best != null) {
                return new Location(best);
            }
        }
        return Sp.load(LAST_KNOWN_LOCATION, Location.class, TAG);
    }

    /**
     * Keeps the fix as the phone's last known location, which stays available while location or
     * the radios are off (airplane mode), and hands it on.
     */
    public static Location adjustLocation(@NonNull Context context, SharedPreferences.Editor editor, @NonNull Location location) {
        Sp.save(editor, LAST_KNOWN_LOCATION, location, Location.class, TAG);
        return location;
    }
}
