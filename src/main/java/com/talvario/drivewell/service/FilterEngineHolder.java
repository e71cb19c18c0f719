/*
 * Keeps one process-wide filter engine, created on the first getEngine call and returned unchanged
 * afterwards. Outside a fake environment it builds the native engine, loads its three native
 * libraries once, initializes it with two private app directories and then pushes a configuration;
 * in a fake environment it builds a stub that is only initialized. applyConfiguration turns shared
 * preferences and app configuration into an immutable snapshot and calls configure only when that
 * snapshot differs from the last one applied. The static fields engine, librariesLoaded and
 * appliedConfig are the shared state, and applyConfiguration relies on getEngine having set engine
 * first.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.FilterEngine.FilterEngine;
import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.FilterEngine.FilterEngineStub;
import com.talvario.drivewell.api.Device;
import com.talvario.drivewell.common.Sp;

import java.io.File;

/**
 * Has only static members, so every caller in the process shares the same engine and applied
 * configuration.
 */
public class FilterEngineHolder {

    /**
     * Null until getEngine runs; nothing here resets it, so the first engine built stays for the
     * life of the process.
     */
    private static FilterEngineIF engine;
    /**
     * Set only after all three libraries have loaded, so a completed load is not repeated.
     */
    private static boolean librariesLoaded;
    /**
     * Null until the first applyConfiguration, so that first call always configures, because
     * equals(null) returns false.
     */
    private static FilterEngineConfig appliedConfig;

    /**
     * Never creates the engine: before any getEngine call it logs an error and returns null, so
     * callers without a Context must handle null.
     */
    public static synchronized FilterEngineIF getEngineIfInitialized() {
        if (engine == null) {
            CLog.e("FilterEngine", "Must use get(Context) at least once before using this method.");
        }

        return engine;
    }

    /**
     * Synchronized on the class, so two threads making the first call together still build a
     * single engine.
     */
    public static synchronized FilterEngineIF getEngine(Context context) {
        if (engine != null) {
            return engine;
        }

        if (!Device.isFakeEnvironment()) {
            // The engine is assigned first because initializeEngine and applyConfiguration both
            // work through the static field rather than a local.
            engine = new FilterEngine();

            // load the native libraries only once
            if (!librariesLoaded) {
                System.loadLibrary("crystax");
                System.loadLibrary("gnustl_shared");
                System.loadLibrary("filterengine");
                librariesLoaded = true;
            }

            // Initialization runs before the first configure call on the native engine.
            initializeEngine(context);

            applyConfiguration(context);
        } else {
            CLog.w("FilterEngine", "Stub");
            // The stub is not configured here; it is given its folders, where it keeps its tick files.
            engine = new FilterEngineStub();
            // The stub goes through the same initializeEngine call, so it receives the same
            // directory paths as the native engine.
            initializeEngine(context);
        }

        return engine;
    }

    /**
     * Not synchronized, and it calls engine.configure directly, so getEngine must have run first
     * or this throws a NullPointerException; calling it again after preferences change
     * reconfigures only if some value changed.
     */
    public static void applyConfiguration(Context context) {
        FilterEngineConfig config = new FilterEngineConfig(context);

        // only reconfigure the engine when the settings changed
        if (!config.equals(appliedConfig)) {
            // Arguments follow the field order of FilterEngineConfig; a new setting needs a field,
            // a read in the constructor, a check in equals and a slot here.
            engine.configure(config.enabled,
                    config.magnetometerEnabled,
                    config.pressureEnabled,
                    config.imuLoggingEnabled,
                    config.rawRecordModeEnabled,
                    config.configTag,
                    config.configId,
                    config.impactDetectionEnabled,
                    config.gpsSpeedThreshold,
                    config.gpsSpeedWindowSeconds,
                    config.netAccelImpactThreshold,
                    config.netAccelImpactWindowSeconds,
                    config.gpsAccelImpactThreshold,
                    config.gpsAccelImpactWindowSeconds,
                    config.gpsSpeedStoppedThreshold,
                    config.netAccelStoppedThreshold,
                    config.stoppedSecondsThreshold,
                    config.emwaAccelAlpha,
                    config.emwaAccelResetThreshold);
            // Recorded only after configure returns, so if configure throws, the next call tries
            // again. Example: with unchanged preferences, a second call builds an equal snapshot
            // and takes the skip branch below.
            appliedConfig = config;
        } else {
            CLog.i("FilterEngine", "readConfiguration: skipped");
        }
    }

    private static void initializeEngine(Context context) {
        // Context.getDir creates each directory if it is missing, so the paths below name existing
        // folders.
        File filDir = context.getDir("fil", Context.MODE_PRIVATE);
        File etcDir = context.getDir("etc", Context.MODE_PRIVATE);

        // Both paths get a slash appended here, so the engine receives directory prefixes rather
        // than bare directory names.
        engine.initialize(filDir.getAbsolutePath() + "/", etcDir.getAbsolutePath() + "/", 6*3600, AppConfiguration.getConfiguration(context).isReleaseMode());
    }

    /**
     * Immutable snapshot of every value sent to configure; it is read fresh on each construction
     * so it can be compared with the applied one.
     */
    private static class FilterEngineConfig {
        final boolean enabled;

        final boolean magnetometerEnabled;
        final boolean pressureEnabled;
        final boolean imuLoggingEnabled;
        final boolean rawRecordModeEnabled;
        final String configTag;
        final int configId;
        final boolean impactDetectionEnabled;
        final float gpsSpeedThreshold;
        final int gpsSpeedWindowSeconds;
        final float netAccelImpactThreshold;
        final int netAccelImpactWindowSeconds;
        final float gpsAccelImpactThreshold;
        final int gpsAccelImpactWindowSeconds;
        final float gpsSpeedStoppedThreshold;
        final float netAccelStoppedThreshold;
        final int stoppedSecondsThreshold;
        final float emwaAccelAlpha;
        final float emwaAccelResetThreshold;

        FilterEngineConfig(Context context) {
            // enabled, imuLoggingEnabled, configTag and configId are constants, so they always
            // compare equal and never on their own cause a reconfigure.
            enabled = true;

            SharedPreferences sp = Sp.get();
            magnetometerEnabled = sp.getBoolean("sensor_mag_enabled", AppConfiguration.PREF_RECORD_MAGNETOMETER_DEFAULT);
            pressureEnabled = sp.getBoolean("sensor_pressure_enabled", AppConfiguration.PREF_RECORD_PRESSURE_DEFAULT);
            imuLoggingEnabled = false;
            rawRecordModeEnabled = AppConfiguration.getConfiguration(context).isRawRecordModeEnabled();

            configTag = "";
            configId = -1;

            // Phone impact detection feature
            impactDetectionEnabled = sp.getBoolean("phone_impact_detection_enabled",
                                                   AppConfiguration.PREF_PHONE_IMPACT_DETECTION_ENABLED_DEFAULT);

            // Each numeric setting passes its default twice, once as a number and once as the same
            // value in text; keep the two in step when changing either.
            gpsSpeedThreshold = AppConfiguration.getPreferenceAsFloat(sp, 13.4f,
                                                                      "phone_impact_gps_speed_threshold",
                                                                      "13.4");
            gpsSpeedWindowSeconds   = AppConfiguration.getPreferenceAsPositiveInteger(sp, 60,
                                                                                      "phone_impact_gps_speed_window_seconds",
                                                                                      "60");

            netAccelImpactThreshold = AppConfiguration.getPreferenceAsFloat(sp,1.5f,
                                                                            "phone_impact_net_accel_impact_threshold",
                                                                            "1.5");
            netAccelImpactWindowSeconds = AppConfiguration.getPreferenceAsPositiveInteger(sp, 10,
                                                                                          "phone_impact_net_accel_impact_window_seconds",
                                                                                          "10");

            gpsAccelImpactThreshold = AppConfiguration.getPreferenceAsFloat(sp, -4.0f,
                                                                            "phone_impact_gps_accel_impact_threshold",
                                                                            "-4.0");
            gpsAccelImpactWindowSeconds = AppConfiguration.getPreferenceAsPositiveInteger(sp, 10,
                                                                                          "phone_impact_gps_accel_impact_window_seconds",
                                                                                          "10");

            gpsSpeedStoppedThreshold = AppConfiguration.getPreferenceAsFloat(sp, 1.0f,
                                                                             "phone_impact_gps_speed_stopped_threshold",
                                                                             "1.0");
            netAccelStoppedThreshold = AppConfiguration.getPreferenceAsFloat(sp, 1.0f,
                                                                             "phone_impact_net_accel_stopped_threshold",
                                                                             "1.0");
            stoppedSecondsThreshold = AppConfiguration.getPreferenceAsPositiveInteger(sp, 30,
                                                                                      "phone_impact_seconds_stopped_threshold",
                                                                                      "30");

            emwaAccelAlpha = AppConfiguration.getPreferenceAsFloat(sp, 0.1f,
                                                                   "phone_impact_emwa_accel_alpha_value",
                                                                   "0.1");
            emwaAccelResetThreshold = AppConfiguration.getPreferenceAsFloat(sp, 20.0f,
                                                                            "phone_impact_emwa_accel_reset_threshold",
                                                                            "20");
        }

        /**
         * Compares all nineteen fields; applyConfiguration uses the result to skip configure when
         * nothing changed.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Exact class check, so a null appliedConfig passed in gives false here.
            if (o == null || getClass() != o.getClass()) return false;

            FilterEngineConfig that = (FilterEngineConfig) o;

            if (enabled != that.enabled) return false;
            if (magnetometerEnabled != that.magnetometerEnabled) return false;
            if (pressureEnabled != that.pressureEnabled) return false;
            if (imuLoggingEnabled != that.imuLoggingEnabled) return false;
            if (rawRecordModeEnabled != that.rawRecordModeEnabled) return false;
            if (configId != that.configId) return false;
            if (impactDetectionEnabled != that.impactDetectionEnabled) return false;
            // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike
            // ==, so a NaN read twice does not force a reconfigure every time.
            if (Float.compare(that.gpsSpeedThreshold, gpsSpeedThreshold) != 0) return false;
            if (gpsSpeedWindowSeconds != that.gpsSpeedWindowSeconds) return false;
            if (Float.compare(that.netAccelImpactThreshold, netAccelImpactThreshold) != 0)
                return false;
            if (netAccelImpactWindowSeconds != that.netAccelImpactWindowSeconds) return false;
            if (Float.compare(that.gpsAccelImpactThreshold, gpsAccelImpactThreshold) != 0)
                return false;
            if (gpsAccelImpactWindowSeconds != that.gpsAccelImpactWindowSeconds) return false;
            if (Float.compare(that.gpsSpeedStoppedThreshold, gpsSpeedStoppedThreshold) != 0)
                return false;
            if (Float.compare(that.netAccelStoppedThreshold, netAccelStoppedThreshold) != 0)
                return false;
            if (stoppedSecondsThreshold != that.stoppedSecondsThreshold) return false;
            if (Float.compare(that.emwaAccelAlpha, emwaAccelAlpha) != 0)
                return false;
            if (Float.compare(that.emwaAccelResetThreshold, emwaAccelResetThreshold) != 0)
                return false;
            // Null-safe comparison, although the constructor always sets configTag to an empty
            // string.
            return configTag != null ? configTag.equals(that.configTag) : that.configTag == null;

        }
    }

}
