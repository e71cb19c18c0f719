/*
 * Static helpers for the service: reading this process's importance, recording when the app was
 * last foregrounded, launching the service as a backstop when that record grows too old, and
 * scheduling recurring jobs. The foreground timestamp in preferences ties the first three
 * together: updateAppForegroundedMillis writes it, and backstopServiceWakeup reads it through
 * getLastAppForegroundedMillis.
 */
package com.talvario.drivewell.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.datamodel.sync.SyncJobService;
import com.talvario.drivewell.service.config.ConfigFetchJobService;
import com.talvario.drivewell.service.stillness.PhoneIsIdleJobService;
import com.talvario.drivewell.service.types.AppImportance;

public class ServiceUtils {

    private static final String TAG = "ServiceUtils";

    private static final String APP_FOREGROUNDED_MILLIS = "APP_FOREGROUNDED_MILLIS";

    public static int userActivityTransitionsCreatedCount;


    public static AppImportance getAppImportance() {
        // getMyMemoryState fills in the passed info for this process; only its importance field is
        // used.
        ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(state);
        return AppImportance.getAppImportance(state.importance);
    }

    public synchronized static void backstopServiceWakeup(@NonNull String TAG, @NonNull Context appContext) {
        long now = System.currentTimeMillis();
        long lastForegroundMillis = getLastAppForegroundedMillis(appContext);
        // If the app was never foregrounded, the stored value is 0, so elapsed equals the current
        // wall-clock time and exceeds any positive max.
        long elapsed = now - lastForegroundMillis;
        AppConfiguration config = AppConfiguration.getConfiguration((appContext));
        long max = config.getMaxAppForegroundElapsed();
        // A max of zero or less turns the backstop off, and a negative elapsed from a clock set
        // backwards never triggers it; with max 86,400,000 and elapsed 90,000,000, the service is
        // launched unless it is already running.
        if (max > 0 && elapsed > max) {
            if (!CmtService.isRunning()) {
                CLog.w(TAG, "backstopServiceWakeup, fg elapsed "+elapsed+">"+max);
                Intent intent = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED");
                intent.putExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", 1);
                AutoStartReceiver.launchService(appContext, intent);
            }
        }
    }

    public static void updateAppForegroundedMillis(@NonNull Context appContext) {
        Sp.get(appContext).edit().putLong(APP_FOREGROUNDED_MILLIS, System.currentTimeMillis()).apply();
    }

    public static long getLastAppForegroundedMillis(@NonNull Context appContext) {
        long ret = Sp.get(appContext).getLong(APP_FOREGROUNDED_MILLIS, 0);
        return ret;
    }

    /** Schedules the recurring background jobs and logs that it did so. */
    public static void scheduleBackgroundJobs(@NonNull String TAG, @NonNull Context appContext) {
        ConfigFetchJobService.scheduleRecurring(appContext);
        // The idle job is scheduled only when the active detector is TAG; the other three jobs are
        // scheduled on every call.
        if (AppConfiguration.getConfiguration(appContext).getActiveDriveDetector()==DriveDetectorType.TAG) {
            PhoneIsIdleJobService.schedule(appContext);
        }
        SyncJobService.scheduleRecurring(appContext);
        BatteryChargingJobService.scheduleRecurring(appContext);
        CLog.i(TAG, "scheduleBackgroundJobs");
    }

}
