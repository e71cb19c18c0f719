/*
 * Holds the tuning values for phone-only drive detection: speed and count thresholds,
 * activity-score weights, time windows and feature switches. getInstance builds one shared
 * instance on its first call. It reads each value from the app's shared preferences through
 * AppConfiguration. Numeric reads pass their fallback both as a number and as a string, and
 * boolean reads pass a named default constant. Fields are final and package-private, so the
 * detector in this package reads them directly. Nothing in this class rebuilds the instance, so
 * preference changes made after the first call do not reach it.
 */
package com.talvario.drivewell.service.drivedetect;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AppConfiguration;

public class DriveDetectorConfig {
    /**
     * Assigned only inside getInstance while still null, and nothing in this class clears it.
     */
    private static DriveDetectorConfig instance;

    /**
     * Default 60. The detector's constructor asserts that startMonitorThreshold does not exceed
     * it, which the defaults satisfy (30 <= 60).
     */
    final float stopSpeedThreshold;
    final float stopBurstWindowSec;
    final int minInVehicleCount;

    //startMonitor thresholds
    final float startMonitorThreshold;
    final int startMonitorTimeoutMs;

    final int startMonitorGpsInterval;
    final long startMonitorGpsCheckMs;
    /**
     * Minimum average of the non-zero buffered GPS speeds needed for the detector to start a
     * drive, whether from a location update or during a GPS burst. The number of those samples
     * must also reach startMonitorNonzeroCount.
     */
    final float startMonitorGpsSpeed;
    final int startMonitorNonzeroCount;

    // activity* thresholds
    final float driveEndThreshold;
    /**
     * Subtracted from every activity score together with the in-vehicle confidence. With the
     * default 90, an update reporting 10 for in-vehicle starts from 100 - 10 - 90 = 0 before any
     * type weight is added.
     */
    final float driveEndBaseline;
    /**
     * Applied per confidence point that a STILL reading lies above stillZThreshold. STILL at 100
     * with the defaults adds (100 - 90) * 0.5 = 5.
     */
    final float stillUpWeight;
    /**
     * Pivot that splits STILL readings between stillUpWeight above it and stillDownWeight below
     * it.
     */
    final float stillZThreshold;
    /**
     * Applied per point that a STILL reading falls below the pivot. The default is negative, so
     * STILL at 50 adds (90 - 50) * -0.1 = -4 and pulls the running score back down.
     */
    final float stillDownWeight;
    /**
     * Multiplies the confidence of ON_FOOT, RUNNING and WALKING readings. It is the largest type
     * weight by default, so walking at 80 adds 64.
     */
    final float onFootWeight;
    final float onBicycleWeight;
    final float tiltingWeight;
    final float unknownWeight;

    /**
     * Lower edge of the ramp band in scoreActivity. An accumulated score at or above it (default
     * 50) but below driveEndThreshold starts the ramp timer and reports a possible end.
     */
    final float driveStartThreshold;

    //trafficMonitor
    final int trafficRampThreshold;
    final int trafficGpsInterval;
    final long trafficGpsCheckMs;
    /**
     * Checked once a ramp has lasted longer than trafficRampThreshold (default 25000 ms). The
     * drive is then kept only if at least trafficNonzeroCount non-zero buffered speeds average at
     * least this value.
     */
    final float trafficGpsSpeed;
    final int trafficNonzeroCount;

    /**
     * Passed to the detector's Locations buffer when it is created.
     */
    final long recentGpsWindowMs;

    final long periodicCheckMs;

    /**
     * Default 299000, one second short of the 300000 default for periodicCheckMs.
     */
    final long assumeStillAfterMs;

    /**
     * Zero or less turns off the detector's no-location stop. Otherwise a drive stops once this
     * long passes without a location (default 300000, five minutes).
     */
    final long stopIfNoLocationMs;

    final long inDriveActivityCheckMs;

    /**
     * Arrives as an int constructor parameter and is stored widened to float. Zero or less turns
     * off the detector's stationary-trip stop.
     */
    final float stopRecentDistanceMeters;

    // netloc thresholds
    final int netlocOverrideDelaySec;
    final boolean useNetlocOverride;

    // location thresholds
    final boolean tripStartSuppression;
    final float stopIfSpeedLessThan;
    final float minDistanceFromPhantom;
    /**
     * The only public field; its default 1800000 is 30 * 60 * 1000.
     */
    public final long minTimeSincePhantomMs;
    final boolean usePhantomDetection;
    /**
     * When false, the detector records no mock trip after a lost location that did not start a
     * drive.
     */
    final boolean allowMockPhantoms;
    final boolean suppressOnUnchangedWifi;
    // other
    final float ignoreWalkSpeed;
    final float geoexitDrivingConfidence;

    /**
     * Private, so instances come only from getInstance. Parameters are positional and many
     * neighbours share a type, so an argument swapped in getInstance would compile without
     * complaint and silently feed the wrong field.
     */
    private DriveDetectorConfig(float stopSpeedThreshold, float stopBurstWindowSec, int minInVehicleCount,
                                float startMonitorThreshold, int startMonitorTimeoutMs, int startMonitorGpsInterval, long startMonitorGpsCheckMs, float startMonitorGpsSpeed, int startMonitorNonzeroCount,
                                float driveEndThreshold, float driveEndBaseline, float stillUpWeight, float stillZThreshold, float stillDownWeight, float onFootWeight, float onBicycleWeight, float tiltingWeight, float unknownWeight, float driveStartThreshold,
                                int trafficRampThreshold, int trafficGpsInterval, long trafficGpsCheckMs, float trafficGpsSpeed, int trafficNonzeroCount,
                                long recentGpsWindowMs, long periodicCheckMs, long assumeStillAfterMs, long stopIfNoLocationMs, long inDriveActivityCheckMs,
                                int stopRecentDistanceMeters,
                                int netlocOverrideDelaySec, boolean useNetlocOverride,
                                boolean tripStartSuppression, float stopIfSpeedLessThan, float minDistanceFromPhantom, long minTimeSincePhantomMs, boolean usePhantomDetection, boolean allowMockPhantoms, boolean suppressOnUnchangedWifi,
                                float ignoreWalkSpeed, float geoexitDrivingConfidence) {
        this.stopSpeedThreshold = stopSpeedThreshold;
        this.stopBurstWindowSec = stopBurstWindowSec;
        this.minInVehicleCount = minInVehicleCount;
        this.startMonitorThreshold = startMonitorThreshold;
        this.startMonitorTimeoutMs = startMonitorTimeoutMs;
        this.startMonitorGpsInterval = startMonitorGpsInterval;
        this.startMonitorGpsCheckMs = startMonitorGpsCheckMs;
        this.startMonitorGpsSpeed = startMonitorGpsSpeed;
        this.startMonitorNonzeroCount = startMonitorNonzeroCount;
        this.driveEndThreshold = driveEndThreshold;
        this.driveEndBaseline = driveEndBaseline;
        this.stillUpWeight = stillUpWeight;
        this.stillZThreshold = stillZThreshold;
        this.stillDownWeight = stillDownWeight;
        this.onFootWeight = onFootWeight;
        this.onBicycleWeight = onBicycleWeight;
        this.tiltingWeight = tiltingWeight;
        this.unknownWeight = unknownWeight;
        this.driveStartThreshold = driveStartThreshold;
        this.trafficRampThreshold = trafficRampThreshold;
        this.trafficGpsInterval = trafficGpsInterval;
        this.trafficGpsCheckMs = trafficGpsCheckMs;
        this.trafficGpsSpeed = trafficGpsSpeed;
        this.trafficNonzeroCount = trafficNonzeroCount;
        this.recentGpsWindowMs = recentGpsWindowMs;
        this.periodicCheckMs = periodicCheckMs;
        this.assumeStillAfterMs = assumeStillAfterMs;
        this.stopIfNoLocationMs = stopIfNoLocationMs;
        this.inDriveActivityCheckMs = inDriveActivityCheckMs;
        this.stopRecentDistanceMeters = stopRecentDistanceMeters;
        this.netlocOverrideDelaySec = netlocOverrideDelaySec;
        this.useNetlocOverride = useNetlocOverride;
        this.tripStartSuppression = tripStartSuppression;
        this.stopIfSpeedLessThan = stopIfSpeedLessThan;
        this.minDistanceFromPhantom = minDistanceFromPhantom;
        this.minTimeSincePhantomMs = minTimeSincePhantomMs;
        this.usePhantomDetection = usePhantomDetection;
        this.allowMockPhantoms = allowMockPhantoms;
        this.suppressOnUnchangedWifi = suppressOnUnchangedWifi;
        this.ignoreWalkSpeed = ignoreWalkSpeed;
        this.geoexitDrivingConfidence = geoexitDrivingConfidence;
    }


    /**
     * Synchronized on the class so that concurrent first calls build a single instance. The
     * Context is used only on that first build; later calls return the same object whatever
     * context they pass.
     */
    public synchronized static DriveDetectorConfig getInstance(Context context) {
        if (instance == null) {
            SharedPreferences pref = Sp.get(context);
            // Each argument fills the constructor parameter at the same position, in the same
            // groups as the fields. Key names do not always echo the field they fill:
            // drive_detector_trafficmonitor_s_thr fills driveStartThreshold, and
            // drive_detector_trafficmonitor_ramp_thr fills trafficRampThreshold. Expressions such
            // as 5 * 60 * 1000 give 300000 ms, matching their string forms.
            instance = new DriveDetectorConfig(
                    AppConfiguration.getPreferenceAsFloat(pref, 60, "drive_detector_s_thr_s", "60"),
                    AppConfiguration.getPreferenceAsFloat(pref, 30, "drive_detector_b_s", "30"),
                    AppConfiguration.getPreferenceAsPositiveInteger(pref, 1, "drive_detector_c_min_in_vehicle", "1"),

                    AppConfiguration.getPreferenceAsFloat(pref, 30, "drive_detector_startmonitor_s_thr", "30"),
                    AppConfiguration.getPreferenceAsPositiveInteger(pref, 120000, "drive_detector_startmonitor_timeout_key", "120000"),
                    AppConfiguration.getPreferenceAsPositiveInteger(pref, 1000, "drive_detector_startmonitor_gps_intersample_time", "1000"),
                    AppConfiguration.getPreferenceAsLong(pref, 60000, "drive_detector_startmonitor_gps_checkdur", "60000"),
                    AppConfiguration.getPreferenceAsFloat(pref, 3f, "drive_detector_startmonitor_gpsspd_spd_thr", "3"),
                    AppConfiguration.getPreferenceAsPositiveInteger(pref, 3, "drive_detector_startmonitor_gpsspd_nonzero_thr", "3"),

                    AppConfiguration.getPreferenceAsFloat(pref, 150, "drive_detector_s_thr_e", "150"),
                    AppConfiguration.getPreferenceAsFloat(pref, 90, "drive_detector_b_e", "90"),
                    AppConfiguration.getPreferenceAsFloat(pref, 0.5f, "drive_detector_w_still_u", "0.5"),
                    AppConfiguration.getPreferenceAsFloat(pref, 90, "drive_detector_z_still", "90"),
                    AppConfiguration.getPreferenceAsFloat(pref, -0.1f, "drive_detector_w_still_d", "-0.1"),
                    AppConfiguration.getPreferenceAsFloat(pref, 0.8f, "drive_detector_w_on_foot", "0.8"),
                    AppConfiguration.getPreferenceAsFloat(pref, 0.2f, "drive_detector_w_on_bicycle", "0.2"),
                    AppConfiguration.getPreferenceAsFloat(pref, 0.1f, "drive_detector_w_tilting", "0.1"),
                    AppConfiguration.getPreferenceAsFloat(pref, 0.2f, "drive_detector_w_unknown", "0.2"),

                    AppConfiguration.getPreferenceAsFloat(pref, 50, "drive_detector_trafficmonitor_s_thr", "50"),
                    AppConfiguration.getPreferenceAsPositiveInteger(pref, 25000, "drive_detector_trafficmonitor_ramp_thr", "25000"),
                    AppConfiguration.getPreferenceAsPositiveInteger(pref, 2000, "drive_detector_trafficmonitor_gps_intersample_time", "2000"),
                    AppConfiguration.getPreferenceAsLong(pref, 20000, "drive_detector_trafficmonitor_gps_checkdur", "20000"),
                    AppConfiguration.getPreferenceAsFloat(pref, 2f, "drive_detector_trafficmonitor_gpsspd_thr", "2"),
                    AppConfiguration.getPreferenceAsPositiveInteger(pref, 3, "drive_detector_trafficmonitor_gpsspd_nonzero_thr", "3"),

                    AppConfiguration.getPreferenceAsLong(pref, 5 * 60 * 1000, "drive_detector_recent_gps_window_ms", "300000"),
                    AppConfiguration.getPreferenceAsLong(pref, 5 * 60 * 1000, "drive_detector_periodic_check_ms", "300000"),
                    AppConfiguration.getPreferenceAsLong(pref, (5 * 60 * 1000) - 1000, "drive_detector_assume_still_after_ms", "299000"),
                    AppConfiguration.getPreferenceAsLong(pref, (5 * 60 * 1000), "drive_detector_stop_if_no_location_ms_key", "300000"),
                    AppConfiguration.getPreferenceAsLong(pref, (3 * 60 * 1000), "drive_detector_in_drive_activity_check_ms_key", "180000"),
                    AppConfiguration.getPreferenceAsPositiveInteger(pref, 50, "drive_detector_stop_if_recent_distance_less_than_x_meters", "50"),

                    AppConfiguration.getPreferenceAsPositiveInteger(pref, 120, "netloc_override_delay_sec", "120"),
                    AppConfiguration.getBooleanPreference(pref, "use_netloc_override", AppConfiguration.PREF_DRIVE_DETECTOR_USE_NETLOC_OVERRIDE_GOOGLE_PLAY_DEFAULT),

                    AppConfiguration.getBooleanPreference(pref, "distance_wifi_trip_start_suppression", AppConfiguration.PREF_DRIVE_DETECTOR_TRIP_START_SUPPRESSION_DEFAULT),
                    AppConfiguration.getPreferenceAsFloat(pref, 1, "drive_detector_stop_if_speed_less_than", "1"),
                    AppConfiguration.getPreferenceAsFloat(pref, 100, "drive_detector_min_distance_from_phantom", "100"),
                    AppConfiguration.getPreferenceAsLong(pref, 30 * 60 * 1000, "drive_detector_min_time_since_phantom", "1800000"),
                    AppConfiguration.getBooleanPreference(pref, "drive_detector_use_phantom_detection", AppConfiguration.PREF_DRIVE_DETECTOR_USE_PHANTOM_DETECTION_DEFAULT),
                    AppConfiguration.getBooleanPreference(pref, "drive_detector_allow_mock_phantoms", AppConfiguration.PREF_DRIVE_DETECTOR_ALLOW_MOCK_PHANTOMS_DEFAULT),
                    AppConfiguration.getBooleanPreference(pref, "drive_detector_suppress_on_unchanged_wifi", AppConfiguration.PREF_DRIVE_DETECTOR_SUPPRESS_ON_UNCHANGED_WIFI_DEFAULT),
                    AppConfiguration.getPreferenceAsFloat(pref, 11, "drive_detector_ignore_walk_speed", "11"),
                    AppConfiguration.getPreferenceAsFloat(pref, 50, "drive_detector_geoexit_driving_confidence", "50"));
        }
        return instance;
    }

}
