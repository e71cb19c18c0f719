/*
 * Takes a one-shot snapshot of the conditions that affect background drive recording. These are
 * the Play services status, the foreground preference versus the importance the system actually
 * gives the app, the last activity and location receipt times, whether the service runs,
 * stillness, battery, and the power-management flags. Every value is read once in the constructor
 * into final package-private fields, and toString is the only way the shown code exposes them.
 */
package com.talvario.drivewell.service.tuple;

import android.content.Context;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.common.BatteryReader;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.FraudReporter;
import com.talvario.drivewell.service.ServiceUtils;
import com.talvario.drivewell.service.bgtripdetector.BgTripUtils;
import com.talvario.drivewell.service.stillness.StillnessDetector;
import com.talvario.drivewell.service.types.AppImportance;
import com.google.android.gms.common.GoogleApiAvailability;

public class SdkConfigTuple extends Tuple {
    final private static String TAG = "SdkConfigTuple";
    final int googlePlayServicesVersion;
    final String googlePlayStatus;
    final boolean fgPref; // foreground was requested (preference setting), even if it didn't actually happen
    final AppImportance fgImportance; // foreground actually happened?
    final long uaReceivedUptime;
    final long locReceivedUptime;
    final boolean svcRunning;
    final boolean deviceStill;
    final boolean phoneLowBattery;

    /**
     * Boxed, so each reader may hand back null, which toString prints as null.
     */
    final Boolean ignBatteryOpt;
    final Boolean doze;
    final String appStandbyBucket;
    final Boolean appInactive;
    final Boolean bgRestricted;
    final Boolean powerSave;

    @Override
    public String toString() {
        return "SdkConfigTuple [googlePlayServicesVersion=" + googlePlayServicesVersion
                + ", googlePlayStatus=" + googlePlayStatus + ", fgPref=" + fgPref
                + ", fgImportance=" + fgImportance + ", uaReceivedUptime=" + uaReceivedUptime
                + ", locReceivedUptime=" + locReceivedUptime + ", svcRunning=" + svcRunning
                + ", deviceStill=" + deviceStill + ", phoneLowBattery=" + phoneLowBattery
                + ", ignBatteryOpt=" + ignBatteryOpt + ", doze=" + doze
                + ", appStandbyBucket=" + appStandbyBucket + ", appInactive=" + appInactive
                + ", bgRestricted=" + bgRestricted + ", powerSave=" + powerSave + "]";
    }

    public SdkConfigTuple(Context context) {
        Sp.get(context);

        GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
        // This constant is the client library version the app was built against, not the version
        // installed on the device.
        googlePlayServicesVersion = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
        int result = gApi.isGooglePlayServicesAvailable(context);
        // 0 means Google Play Services are available
        if (result != 0) {
            // Any non-zero status is reported as a fraud event and logged before the remaining
            // fields are filled.
            FraudTuple fraudTuple = new FraudTuple(FraudTuple.FraudEvent.GOOGLE_PLAY_SERVICES_UNAVAILABLE);
            FraudReporter.report(fraudTuple);
            CLog.w(TAG, "Google Play Services Error: " + gApi.getErrorString(result));
        }
        // The status string is stored in every case, success included.
        googlePlayStatus = gApi.getErrorString(result);

        // a copy of whether the user preference is set to startForeground
        final AppConfiguration appConfiguration = AppConfiguration.getConfiguration(context);
        fgPref = appConfiguration.isUserPreferenceServiceForeground();

        // the actual importance
        fgImportance = ServiceUtils.getAppImportance(); // what does the system see?


        uaReceivedUptime = BgTripUtils.getUaReceivedMillis(context);
        locReceivedUptime = BgTripUtils.getLocationReceivedMillis(context);
        svcRunning = CmtService.isRunning();

        StillnessDetector stillnessDetector = StillnessDetector.get(context);
        deviceStill = stillnessDetector.isStill();
        // Inverted, so true means the battery is not fit for recording a drive.
        phoneLowBattery = !BatteryReader.isBatteryOkToRecordDrive(context);


        ignBatteryOpt = BgTripUtils.isIgnoringBatteryOptimizations2(context);
        doze = BgTripUtils.isDeviceIdleMode2(context);
        appStandbyBucket = BgTripUtils.getStandbyBucketName(context);
        appInactive = BgTripUtils.isAppInactive2(context);
        bgRestricted = BgTripUtils.isBackgroundRestricted2(context);
        powerSave = BgTripUtils.isPowerSaveMode2(context);
    }
}
