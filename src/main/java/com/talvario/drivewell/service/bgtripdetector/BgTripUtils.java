/*
 * Static helpers for background trip detection: logging the SDK configuration, reading Android
 * power and standby state, building activity transition requests, reading stored timestamps, and
 * gathering the reasons a drive recording may not start. Each platform query returns null, not an
 * exception, when the API level is too low or the system call throws, so callers get a three-state
 * Boolean or a nullable string. getNonStartReasons tests every condition independently and returns
 * all that apply.
 */
package com.talvario.drivewell.service.bgtripdetector;

import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.NonNull;

import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.NonStartReasons;
import com.talvario.drivewell.common.BatteryReader;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.datamodel.UserProfileManager;
import com.talvario.drivewell.service.AirplaneModeChecker;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.ConnectionManager;
import com.talvario.drivewell.service.fleet.FleetScheduleManager;
import com.talvario.drivewell.service.standby.StandbyModeManager;
import com.talvario.drivewell.service.tuple.SdkConfigTuple;
import com.google.android.gms.location.ActivityTransition;

import java.util.ArrayList;
import java.util.List;

public class BgTripUtils {

    /**
     * CLog and Sp are set up before SdkConfigTuple is built; the Sp.get result is discarded, so
     * that call is made only for its effect.
     */
    public static void logSdkConfig(@NonNull String tag, @NonNull Context context) {
        CLog.init(context);
        Sp.get(context);
        SdkConfigTuple sdkConfigTuple = new SdkConfigTuple(context);
        CLog.i(tag, sdkConfigTuple.toString());
    }

    public static String getStandbyBucketName(@NonNull Context context) {
        // App standby buckets need API 28; null here means the bucket cannot be read, while
        // "unknown" below means a bucket value none of these cases name.
        if (Build.VERSION.SDK_INT < 28) {
            return null;
        }
        try {
            int standbyBucket = ((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE)).getAppStandbyBucket();
            switch (standbyBucket) {
                case UsageStatsManager.STANDBY_BUCKET_ACTIVE:
                    return "active";
                case UsageStatsManager.STANDBY_BUCKET_WORKING_SET:
                    return "workingSet";
                case UsageStatsManager.STANDBY_BUCKET_FREQUENT:
                    return "frequent";
                case UsageStatsManager.STANDBY_BUCKET_RARE:
                    return "rare";
                default:
                    return "unknown";
            }
        } catch (Exception ex) {
            CLog.e("BgTripUtils", "getAppStandbyBucket", ex);
            return null;
        }
    }

    /**
     * Returns null below API 28 or on failure; true means the system has restricted this app's
     * background work.
     */
    public static Boolean isBackgroundRestricted2(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < 28) {
            return null;
        }
        try {
            return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).isBackgroundRestricted();
        } catch (Exception ex) {
            CLog.e("BgTripUtils", "isBackgroundRestricted", ex);
            return null;
        }
    }

    /**
     * Returns null below API 23 or on failure; true means this package is exempt from battery
     * optimizations.
     */
    public static Boolean isIgnoringBatteryOptimizations2(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < 23) {
            return null;
        }
        try {
            return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (Exception ex) {
            CLog.e("BgTripUtils", "getIsIgnoringBatteryOptimizations", ex);
            return null;
        }
    }

    /**
     * Returns null below API 23 or on failure; true while the device is in Doze idle mode.
     */
    public static Boolean isDeviceIdleMode2(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < 23) {
            return null;
        }
        try {
            return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isDeviceIdleMode();
        } catch (Exception ex) {
            CLog.e("BgTripUtils", "getIsDozeMode", ex);
            return null;
        }
    }

    /**
     * Returns null below API 21 or on failure; true while battery saver is on.
     */
    public static Boolean isPowerSaveMode2(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            return null;
        }
        try {
            return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
        } catch (Exception ex) {
            CLog.e("BgTripUtils", "getIsPowerSaveMode", ex);
            return null;
        }
    }

    /**
     * Returns null below API 23 or on failure; true when the system currently treats this package
     * as inactive.
     */
    public static Boolean isAppInactive2(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < 23) {
            return null;
        }
        try {
            return ((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE)).isAppInactive(context.getPackageName());
        } catch (Exception ex) {
            CLog.e("BgTripUtils", "isAppInactive", ex);
            return null;
        }
    }

    /**
     * Builds two requests for activity type 0 (DetectedActivity.IN_VEHICLE), one with transition 0
     * (enter) and one with transition 1 (exit), so both starting and stopping that activity are
     * reported.
     */
    public static List<ActivityTransition> getActivityTransitions() {
        List<ActivityTransition> transitions = new ArrayList<>();

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(0)
                        .setActivityTransition(0)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(0)
                        .setActivityTransition(1)
                        .build());
        return transitions;
    }

    /**
     * Returns 0 when no value has been stored under this key.
     */
    public static long getUaReceivedMillis(Context context) {
        return Sp.get(context).getLong("BG_TRIP_UA_RECEIVED_MILLIS", 0L);
    }

    public static long getLocationReceivedMillis(Context context) {
        return Sp.get(context).getLong("BG_TRIP_LOCATION_RECEIVED_MILLIS", 0L);
    }

    /**
     * Each check runs on its own, so the list can hold several reasons in this fixed order; an
     * empty list means none of these checks blocks a drive from starting.
     */
    public static List<NonStartReasons> getNonStartReasons(@NonNull Context context) {
        AppConfiguration appConfig = AppConfiguration.getConfiguration(context);
        List<NonStartReasons> lsnsr = new ArrayList<>();
        if (AirplaneModeChecker.isAirplaneModeOn(context))
            lsnsr.add(NonStartReasons.AIRPLANE_MODE);

        if (!ConnectionManager.get(context).isValidCountry())
            lsnsr.add(NonStartReasons.INVALID_COUNTRY);

        if (!UserProfileManager.get(context).isAfterStartRecordingDate())
            lsnsr.add(NonStartReasons.USER_BEFORE_START_RECORDING_DATE);

        // Only a negative count marks expiry; zero days remaining still counts as in trial.
        if (UserProfileManager.get(context).getDaysRemainingInTrial() < 0) {
            lsnsr.add(NonStartReasons.USER_AFTER_EXPIRED_DATE);
        }

        if (!appConfig.isDriveDetectionAllowedByServer())
            lsnsr.add(NonStartReasons.REMOTE_KILL_SWITCH);

        if (!appConfig.isDriveDetectionAllowedByClient())
            lsnsr.add(NonStartReasons.USER_DRIVE_DETECTION_INACTIVE);

        // The off-duty schedule matters only for fleet users; the && skips the schedule lookup for
        // everyone else.
        if (appConfig.isFleetUser() && FleetScheduleManager.get(context).isOffDuty())
            lsnsr.add(NonStartReasons.FLEET_OFF_DUTY);

        if (StandbyModeManager.get(context).isInStandby())
            lsnsr.add(NonStartReasons.STANDBY);

        // Bluetooth state is checked only when the TAG detector is active.
        if (appConfig.getActiveDriveDetector() == DriveDetectorType.TAG) {
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
                lsnsr.add(NonStartReasons.BT_DISABLED);
        }

        if (!BatteryReader.isBatteryOkToRecordDrive(context))
            lsnsr.add(NonStartReasons.LOW_BATTERY);

        return lsnsr;
    }
}
