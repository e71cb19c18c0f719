/*
 * Snapshot of the app's configuration and the device's build details, taken once in the
 * constructor. It reads user and device ids from AppConfiguration, and version strings and flags
 * from the given SharedPreferences. It reads the Play services version only when those services
 * report available, and platform details from Build. The nested Config and Device objects group
 * these values; toString prints only the device part.
 */
package com.talvario.drivewell.service.tuple;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.common.TimeZoneUtils;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.R;
import com.google.android.gms.common.GoogleApiAvailability;

public class ConfigTuple extends Tuple{

    private static final String TAG = "ConfigTuple";

    /**
     * Non-static inner class, so each instance holds a reference to its enclosing ConfigTuple.
     */
    class Config{
        final String config_version;
        final String config_tag;

         public Config(String config_version, String config_tag) {
            this.config_version = config_version;
            this.config_tag = config_tag;
         }
    }

    class Device{
         final String manufacturer;
         final String model;
         final String product;
         final String id;
         final String radio;
         final String brand;
         final String version_release;
         final String version_sdk_int;
         final String version_codename;
         final String version_incremental;
         /**
          * Play services version code, or -1 when it could not be read.
          */
         final int version_google_play_services;

         final boolean run_service_foreground;
         /**
          * Set from the constructor's dd_accelThresholdOnDuration argument; b_s below comes from
          * dd_onDuration.
          */
         final float s_thr_s;
         final float b_s;

        public Device(String manufacturer, String model, String product, String id, String radio, String brand, String release,
                      String sdk_int, String codename, String incremental, int version,
                      boolean runServiceForeground, float dd_accelThresholdOnDuration, float dd_onDuration) {
            this.manufacturer = manufacturer;
            this.model = model;
            this.product = product;
            this.id = id;
            this.radio = radio;
            this.brand = brand;
            this.version_release = release;
            this.version_sdk_int = sdk_int;
            this.version_codename = codename;
            this.version_incremental = incremental;
            this.version_google_play_services = version;
            this.run_service_foreground = runServiceForeground;
            this.s_thr_s = dd_accelThresholdOnDuration;
            this.b_s = dd_onDuration;
        }

        /**
         * Prints only the build identity fields; id, SDK level, the Play services version and the
         * preference values are left out.
         */
        @Override
        public String toString() {
            return "Device [" +
                    "product=" + product +
                    ", versionCodename=" + version_codename +
                    ", brand=" + brand +
                    ", versionIncremental=" + version_incremental +
                    ", versionRelease=" + version_release +
                    ", radio=" + radio +
                    ", model=" + model +
                    ", manufacturer=" + manufacturer +

                    ']';
        }
    }

    final String version;
    final String short_user_id;
    final String device_id;
    final String utc_offset;
    final String app_version;
    final Config config;
    final Device device;

    @Override
    public String toString() {
        return device.toString();
    }

    public ConfigTuple(Context context, SharedPreferences prefs) {
        // Fixed string set by this constructor, not read from preferences.
        version = "2";
        Configuration conf = AppConfiguration.getConfiguration(context);
        // String concatenation turns the user id into text, whatever its type.
        short_user_id = "" + conf.getUserID();
        device_id = conf.getDeviceID();
        utc_offset = TimeZoneUtils.getTZStringWithDST(System.currentTimeMillis());
        // For example, a stored app_version "3.1" gives "3.1/android/" followed by the SDK tag
        // resource; a missing preference leaves the string starting with "/android/".
        app_version = prefs.getString("app_version", "") + "/android/" + context.getString(R.string.sdk_version_tag);
        String default_config_version = "1";
        // Used only when the preferences hold no config_version or config_tag.
        String default_config_tag = "cmt";
        config = new Config(prefs.getString("config_version", default_config_version),
                prefs.getString("config_tag", default_config_tag));
        final boolean runServiceForeground = prefs.getBoolean(
                "run_service_foreground",
                AppConfiguration.PREF_SERVICE_FOREGROUND_DEFAULT);

        // Stays -1 when Play services are unavailable or their package cannot be found.
        int googlePlayVersion = -1;
        // the Google Play Services version is only read when the services are available (status 0)
        int statusPlayServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (statusPlayServices == 0) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo("com.google.android.gms", 0);
                // The package lookup failure is logged and does not stop construction.
                googlePlayVersion = pi.versionCode;
            } catch (PackageManager.NameNotFoundException e1) {
                CLog.e(TAG, "Failed to access package name", e1);
            }
        }
        device = new Device(Build.MANUFACTURER, Build.MODEL, Build.PRODUCT,
                Build.ID, Build.getRadioVersion(), Build.BRAND, Build.VERSION.RELEASE,
                "" + Build.VERSION.SDK_INT, Build.VERSION.CODENAME, Build.VERSION.INCREMENTAL,
                googlePlayVersion,
                runServiceForeground,
                AppConfiguration.getPreferenceAsFloat(prefs,
                        50.0F,
                        "drive_detector_s_thr_s",
                        "60"),
                AppConfiguration.getPreferenceAsFloat(prefs,
                        20.0F,
                        "drive_detector_b_s",
                        "30")
                );
    }
}
