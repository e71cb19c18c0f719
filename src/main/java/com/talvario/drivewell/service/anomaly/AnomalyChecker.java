package com.talvario.drivewell.service.anomaly;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.FraudReporter;
import com.talvario.drivewell.service.ServiceNotificationManager;
import com.talvario.drivewell.service.tuple.FraudTuple;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;
import java.util.Map;

/**
 * Checks what keeps trips from being recorded (location permission, GPS, network location, Play
 * services, Bluetooth for a tag) and shows a warning for each, or takes it away once mended. A
 * warning is shown when its problem appears; clearState makes the next check show the standing
 * ones again.
 */
public class AnomalyChecker {
    private static final String TAG = "AnomalyChecker";

    /** Whether each warning was last found needed; absent when not known. */
    private static final Map<ServiceNotificationType, Boolean> sShown = new HashMap<>();

    /**
     * Reads the phone's state first and takes the lock only to show or take away warnings, since
     * callers may hold the configuration's lock.
     */
    public static void checkNow(Context context, String reason) {
        AppConfiguration config = AppConfiguration.getConfiguration(context);
        boolean auth = config.isAuthenticated();

        boolean permission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean netloc = lm != null && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        int playServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        boolean tag = config.isDriveDetectionActive() && config.getActiveDriveDetector() == DriveDetectorType.TAG;
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        boolean btOn = bt != null && bt.isEnabled();

        CLog.i(TAG, "checkNow " + reason + " auth=" + auth + " permission=" + permission + " gps=" + gps
                + " netloc=" + netloc + " play=" + playServices + " tag=" + tag + " bt=" + btOn);

        Context appContext = context.getApplicationContext();
        synchronized (sShown) {
            updateAll(appContext, auth, permission, gps, netloc, playServices, tag, btOn);
        }
    }

    private static void updateAll(Context appContext, boolean auth, boolean permission, boolean gps, boolean netloc,
                                  int playServices, boolean tag, boolean btOn) {
        update(appContext, ServiceNotificationType.GPS_PERMISSION, auth && !permission, -1);
        if (update(appContext, ServiceNotificationType.GPS, auth && permission && !gps, -1) != null) {
            FraudReporter.report(new FraudTuple(gps ? FraudTuple.FraudEvent.LOCATION_SERVICES_ON : FraudTuple.FraudEvent.LOCATION_SERVICES_OFF));
        }
        update(appContext, ServiceNotificationType.NETLOC, auth && permission && gps && !netloc, -1);
        if (update(appContext, ServiceNotificationType.GOOGLE_PLAY_SERVICE, auth && playServices != ConnectionResult.SUCCESS,
                playServices == ConnectionResult.SERVICE_DISABLED ? 1 : 0) == Boolean.TRUE) {
            FraudReporter.report(new FraudTuple(FraudTuple.FraudEvent.GOOGLE_PLAY_SERVICES_UNAVAILABLE));
        }
        if (update(appContext, ServiceNotificationType.BTLE_DISABLED, auth && tag && !btOn, -1) != null) {
            FraudReporter.report(new FraudTuple(btOn ? FraudTuple.FraudEvent.BLUETOOTH_ON : FraudTuple.FraudEvent.BLUETOOTH_OFF));
        }
    }

    /**
     * Shows or takes away one warning when it differs from the last check.
     *
     * @return the new state when it changed, or true when first found needed; else null
     */
    private static Boolean update(Context context, ServiceNotificationType type, boolean needed, int arg) {
        Boolean was = sShown.put(type, needed);
        if (was != null && was == needed) {
            return null;
        }
        ServiceNotificationManager notifications = ServiceNotificationManager.getInstance(context);
        // taking the warning away first lets it show again at once
        notifications.cancelNotification(type);
        if (needed) {
            notifications.displayNotification(type, arg);
        }
        return was == null && !needed ? null : needed;
    }

    /** Forgets the warnings' states, so that the next check shows the standing ones again. */
    public static void clearState() {
        synchronized (sShown) {
            sShown.clear();
        }
    }
}
