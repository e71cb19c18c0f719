/*
 * Holds the SDK's process-wide configuration as a lazily created singleton over one
 * SharedPreferences store, with typed getters and change-aware setters for recording, drive
 * detection, tag, panic and impact, upload and identity settings. Constants named PREF…KEY that
 * have a matching PREF…DEFAULT are found by reflection in getDefaults. That map is the whitelist
 * and type reference for both setConfigurationDefaults (app overrides) and setServerConfiguration
 * (server overrides). Each of those writes its own side store and then calls writeConfig, which
 * merges the two with the server winning, copies the result into the main store, and removes
 * whitelisted keys that neither side supplies. getConfiguration(Context) must run once before the
 * no-argument getConfiguration, and construction runs reinitialize to seed the version, device id,
 * foreground mode and TrustKit instance.
 */
package com.talvario.drivewell.service;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.talvario.drivewell.api.CmtRuntimeException;
import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.ServiceConfiguration;
import com.talvario.drivewell.api.TagConstants;
import com.talvario.drivewell.common.RecordingSchedule;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.common.TagEncryptionMode;
import com.talvario.drivewell.datamodel.UserProfileManager;
import com.talvario.drivewell.service.anomaly.AnomalyChecker;
import com.talvario.drivewell.service.bgtripdetector.BgTripReceiver;
import com.talvario.drivewell.service.btscan.BtScanManager;
import com.talvario.drivewell.service.config.ConfigFetchJobService;
import com.talvario.drivewell.service.config.ConfigFetcher;
import com.talvario.drivewell.service.fleet.FleetScheduleManager;
import com.talvario.drivewell.service.standby.StandbyModeManager;
import com.talvario.drivewell.service.tag.TagStatusManager;
import com.talvario.drivewell.service.ticks.TickUploadJobService;
import com.talvario.drivewell.service.tuple.FraudTuple;
import com.datatheorem.android.trustkit.TrustKit;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance serves both the public Configuration and the InternalConfiguration interfaces.
 * Getters read mPrefs at call time, so values written by writeConfig or a setter are seen on the
 * next call. The exceptions are the two static logging flags, which are cached by
 * setPhoneTelematicsLogging.
 */
public class AppConfiguration implements Configuration, InternalConfiguration {
    private static final String TAG = "Configuration";

    /**
     * Same name as the app-override side store that setConfigurationDefaults writes and
     * writeConfig reads. Those methods use the literal text rather than this constant, so the two
     * must be kept equal if either changes.
     */
    final private static String APP_PREFS_FILE = "cmt_sdk_app_config";

    /**
     * Stored app version name as resolved by initVersion: the override when one is set, otherwise
     * the package versionName. getAppVersion and getProdVersionOrDev read it.
     */
    public static final String VERSION_KEY = "app_version";

    /**
     * These two keys are not PREF-prefixed, so writeConfig never touches them. They change only
     * through enableToasts and enableVerboseLogcat, and read as false when unset.
     */
    private static final String CAN_SHOW_TOASTS = "CAN_SHOW_TOASTS";
    protected static final String VERBOSE_LOGCAT = "VERBOSE_LOGCAT";

    // SharedPreferences key for the short user id, a long
    public static final String PUBLIC_USER_ID_KEY = "short_user_id";

    // SharedPreferences key for the internal CMT user_id, String
    private static final String INTERNAL_USER_ID_KEY = "user_id";

    /**
     * Host package versionCode, refreshed by initVersion. Unlike VERSION_KEY, it ignores the
     * version override.
     */
    protected static final String VERSION_CODE_KEY = "app_version_code";
    /**
     * Written by initDeviceID only while no value exists and never regenerated afterwards, so the
     * id stays stable across restarts even when it came from a random UUID.
     */
    public static final String DEVICE_ID_KEY = "device_id";

    /**
     * V1APIKEY_KEY and APIKEY_KEY hold the same string, so both names address one stored entry.
     * The empty default is what hasApiKey tests against.
     */
    protected static final String V1APIKEY_DEFAULT = "";
    protected static final String V1APIKEY_KEY = "api_key";

    protected static final String APIKEY_DEFAULT = "";
    protected static final String APIKEY_KEY = "api_key";
    /**
     * Base server URL set by customizeService, which rejects null or empty values. getEndpoint
     * returns null until then.
     */
    protected static final String SERVER_ENDPOINT_KEY = "server_base_url";

    /**
     * Optional version name set through setAppVersion. When present, initVersion stores it in
     * VERSION_KEY in place of the package versionName.
     */
    protected static final String VERSION_OVERRIDE_KEY = "app_version_override";

    /**
     * String set of country codes taken from ServiceConfiguration. customizeService removes it
     * when the host passes null.
     */
    protected static final String VALID_COUNTRIES = "com.talvario.drivewell.countryCode.valid";

    /**
     * Client-side drive detection switch. Without the PREF prefix it is outside the override
     * whitelist, so only setDriveDetectionActive changes it.
     */
    protected static final boolean ENABLE_ANY_DRIVE_DETECTION_DEFAULT = true;
    protected static final String ENABLE_ANY_DRIVE_DETECTION_KEY = "any_drive_detection_enabled";

    /**
     * setUploadOnWifiOnly writes this switch; that method also reports the change and reschedules
     * trip upload.
     */
    protected static final Boolean ENABLE_UPLOAD_ON_WIFI_ONLY_DEFAULT = false;
    protected static final String ENABLE_UPLOAD_ON_WIFI_ONLY_KEY = "wifi_only_upload_enabled";
    /**
     * Whether server overrides are accepted. It is only ever stored as false:
     * setConfigurationDefaults removes the entry to re-enable remote config, which lets the true
     * default apply.
     */
    protected static final String ENABLE_REMOTE_CONFIG_KEY = "enable_remote_config";

    protected static final Boolean ENABLE_REMOTE_CONFIG = true;

    /**
     * Release flag set by customizeService. isReleaseMode and setPhoneTelematicsLogging treat a
     * missing entry as release (true), which hides PII and drops the token prefix in
     * getProdVersionOrDev.
     */
    protected static final String IS_SERVICE_RELEASE_MODE = "is_drivewell_service_release";

    // Preference names for sdk-level components
    protected static final String SDK_PREF_FILE = "CMT_prefs";

    /**
     * From here on, a protected or public static final PREF…KEY plus a PREF…DEFAULT with the same
     * stem forms one overridable setting, paired by name in getDefaults. The DEFAULT's type
     * decides how overrides are accepted and stored. Boolean defaults take Boolean overrides.
     * String defaults, even numeric ones like "30", take strings that the getPreferenceAs* helpers
     * parse at read time.
     */
    protected static final String PREF_ENABLE_MANUAL_RECORD_KEY = "enable_manual_record";
    protected static final Boolean PREF_ENABLE_MANUAL_RECORD_DEFAULT = false;

    public static final String PREF_ENABLE_SVR_KEY = "cmt_svr_enabled";
    public static final Boolean PREF_ENABLE_SVR_DEFAULT = false;

    protected static final String PREF_ENABLE_BT_AUTO_MODE_KEY = "enable_bt_auto";
    protected static final Boolean PREF_ENABLE_BT_AUTO_MODE_DEFAULT = true;

    protected static final String PREF_ENABLE_KEYSTORE_KEY = "enable_keystore";
    protected static final Boolean PREF_ENABLE_KEYSTORE_DEFAULT = true;

    public static final String
            PREF_ENABLE_PHONE_TELEMATICS_LOGGING_KEY = "enable_phone_telematics_logging";
    public static final Boolean PREF_ENABLE_PHONE_TELEMATICS_LOGGING_DEFAULT = true;

    public static final String PREF_ENABLE_TAG_TELEMATICS_LOGGING_KEY = "enable_tag_telematics_logging";
    public static final Boolean PREF_ENABLE_TAG_TELEMATICS_LOGGING_DEFAULT = true;

    /**
     * Base64 text of a tag UUID override, managed only by setOverrideTagUuid and
     * getOverrideTagUuid.
     */
    public static final String TAG_DEFAULT_UUID_KEY = "tag_default_uuid";
    /**
     * This PREF key has no PREF_TAG_FORCE_BT4_DEFAULT, so getDefaults records the empty string for
     * it and any override is stored as a string.
     */
    public static final String PREF_TAG_FORCE_BT4_KEY = "tag_force_bt4";
    public static final String PREF_HASH_BLUETOOTH_DEVICE_NAME_KEY = "hash_bluetooth_device_name";
    public static final Boolean PREF_HASH_BLUETOOTH_DEVICE_NAME_DEFAULT = true;

    /**
     * Not PREF-prefixed, so only setRecordBicycleTrips changes it.
     */
    public static final String RECORD_BICYCLE_KEY = "record_bicycle";
    public static final Boolean RECORD_BICYCLE_DEFAULT = false;

    protected static final String PREF_RECORD_RAW_SENSOR_KEY = "filterengine_raw_mode_enabled";
    protected static final Boolean PREF_RECORD_RAW_SENSOR_DEFAULT = false;

    protected static final String PREF_RECORD_MAGNETOMETER_KEY = "sensor_mag_enabled";
    protected static final Boolean PREF_RECORD_MAGNETOMETER_DEFAULT = false;

    protected static final String PREF_RECORD_PRESSURE_KEY = "sensor_pressure_enabled";
    protected static final Boolean PREF_RECORD_PRESSURE_DEFAULT = false;

    protected static final String PREF_PROXY_UPLOAD_ONLY_KEY = "upload_via_proxy_only";
    protected static final Boolean PREF_PROXY_UPLOAD_ONLY_DEFAULT = false;

    public static final String PREF_DRIVE_DETECTOR_SUPPRESS_ON_UNCHANGED_WIFI_KEY = "drive_detector_suppress_on_unchanged_wifi";
    public static final Boolean PREF_DRIVE_DETECTOR_SUPPRESS_ON_UNCHANGED_WIFI_DEFAULT = true;

    public static final String PREF_DRIVE_DETECTOR_TRIP_START_SUPPRESSION_KEY = "distance_wifi_trip_start_suppression";
    public static final Boolean PREF_DRIVE_DETECTOR_TRIP_START_SUPPRESSION_DEFAULT = true;

    public static final String PREF_USE_FILTERENGINE_IMPACT_DATA_KEY = "use_filterengine_impact_data";
    public static final Boolean PREF_USE_FILTERENGINE_IMPACT_DATA_DEFAULT = true;

    /**
     * PANIC_BUTTON_ENABLED_KEY lacks the PREF prefix, so the panic button switch itself is outside
     * the override whitelist. The PREF_PANIC_BUTTON_* timing values below are overridable.
     */
    protected static final String PANIC_BUTTON_ENABLED_KEY = "panic_button_enabled";
    protected static final Boolean PANIC_BUTTON_ENABLED_DEFAULT = false;

    public static final String PREF_ALLOW_DEVELOPERS_TO_START_TRIPS_FOR_TESTING = "allow_developers_to_start_trips_for_testing";
    public static final Boolean PREF_ALLOW_DEVELOPERS_TO_START_TRIPS_FOR_TESTING_DEFAULT = true;

    public static final String PREF_TAG_SEND_KEEPALIVE_KEY = "tag_send_keepalive";
    public static final Boolean PREF_TAG_SEND_KEEPALIVE_DEFAULT = true;

    public static final String PREF_ENABLE_POST_TAG_LOCATION_KEY = "enable_post_tag_location";
    public static final Boolean PREF_ENABLE_POST_TAG_LOCATION_DEFAULT = true;

    public static final String PREF_PANIC_BUTTON_ALARM_PERIOD_KEY = "panic_button_alarm_period";
    /**
     * Multiplication binds before string concatenation, so this evaluates to "300000" (five
     * minutes in ms), not the factors' digits joined together.
     */
    public static final String PREF_PANIC_BUTTON_ALARM_PERIOD_DEFAULT = "" + 1000 * 60 * 5;

    public static final String PREF_PANIC_BUTTON_MIN_ELAPSED_SCREEN_KEY = "panic_button_min_elapsed_screen_change";
    public static final String PREF_PANIC_BUTTON_MIN_ELAPSED_SCREEN_DEFAULT = "100";

    public static final String PREF_PANIC_BUTTON_COUNT_FOR_ALARM_KEY = "panic_button_count_for_alarm";
    public static final String PREF_PANIC_BUTTON_COUNT_FOR_ALARM_DEFAULT = "5";

    public static final String PREF_PANIC_BUTTON_MILLIS_FOR_ALARM_KEY = "panic_button_millis_for_alarm";
    /**
     * Evaluates to "8000" ms.
     */
    public static final String PREF_PANIC_BUTTON_MILLIS_FOR_ALARM_DEFAULT = "" + 1000 * 8;

    public static final String PREF_PANIC_BUTTON_DELAY_BEFORE_SEND_KEY = "panic_button_time_to_send";
    public static final String PREF_PANIC_BUTTON_DELAY_BEFORE_SEND_DEFAULT = "10000";

    protected static final String PREF_DISABLE_AUTO_DETECT_KEY = "disable_auto_detect";
    protected static final Boolean PREF_DISABLE_AUTO_DETECT_DEFAULT = false;

    public static final String PREF_ENABLE_V2_LINKING_COMPAT_KEY = "enable_v2_linking_compatibility_mode";
    public static final Boolean PREF_ENABLE_V2_LINKING_COMPAT_DEFAULT = true;

    public static final String PREF_ENABLE_IMPACT_ALERT_KEY = "enable_impact_alert";
    public static final Boolean PREF_ENABLE_IMPACT_ALERT_DEFAULT = true;

    protected static final String PREF_ALLOW_CALL_STATE_MONITORING_KEY = "allow_call_state_monitoring";
    protected static final Boolean PREF_ALLOW_CALL_STATE_MONITORING_DEFAULT = false;

    protected static final String PREF_IMPACT_ALERT_BEFORE_SENDING_KEY = "impact_alert_warn_before_sending";
    protected static final Boolean PREF_IMPACT_ALERT_BEFORE_SENDING_DEFAULT = false;

    public static final String PREF_PANIC_BUTTON_ALERT_BEFORE_SENDING_KEY = "panic_button_alert_before_sending";
    public static final Boolean PREF_PANIC_BUTTON_ALERT_BEFORE_SENDING_DEFAULT = true;

    public static final String PREF_PHONE_IMPACT_DETECTION_ENABLED_KEY = "phone_impact_detection_enabled";
    public static final Boolean PREF_PHONE_IMPACT_DETECTION_ENABLED_DEFAULT = true;

    protected static final String PREF_DATAMANAGER_CONFIG_UPDATE_DELAY_MSECS_KEY = "datamanager_config_update_delay";
    /**
     * Evaluates to "43200000", twelve hours in ms.
     */
    protected static final String PREF_DATAMANAGER_CONFIG_UPDATE_DELAY_MSECS_DEFAULT = "" + 1000 * 60 * 60 * 12;

    public static final String PREF_SERVICE_FOREGROUND_KEY = "run_service_foreground";
    /**
     * Memory class ceiling for the foreground heuristic in initServiceForeground. A device
     * reporting a memory class below it, for example 96 against 128, starts in foreground mode.
     */
    protected static final String PREF_SERVICE_FOREGROUND_MEMORY_CLASS_MAX_KEY = "run_service_foreground_memory_class_max";
    protected static final String PREF_SERVICE_FOREGROUND_MEMORY_CLASS_MAX_DEFAULT = "128";

    public static final Boolean PREF_SERVICE_FOREGROUND_DEFAULT = false;
    /**
     * Not PREF-prefixed, so writeConfig's removal of unsupplied keys never wipes the user's
     * choice. initServiceForeground seeds it once.
     */
    protected static final String SERVICE_FOREGROUND_USER_SETTING = "run_service_foreground_user_setting";

    protected static final String PREF_ENABLE_PHONE_ONLY_LIVE_TRACKING_KEY = "enable_phone_only_tracking";
    protected static final Boolean PREF_ENABLE_PHONE_ONLY_LIVE_TRACKING_DEFAULT = false;

    protected static final String PREF_TAG_CONN_DELAY_RESET_MILLIS_KEY = "tag_conn_delay_reset_millis";
    /**
     * Evaluates to "120000" ms. The policy, driver and battery delays that follow default to "0".
     */
    protected static final String PREF_TAG_CONN_DELAY_RESET_MILLIS_DEFAULT = "" + 1000 * 60 * 2;
    protected static final String PREF_TAG_CONN_DELAY_NOT_ON_POLICY_MILLIS_KEY = "tag_conn_delay_not_on_policy_millis";
    protected static final String PREF_TAG_CONN_DELAY_NOT_ON_POLICY_MILLIS_DEFAULT = "" + 0;
    protected static final String PREF_TAG_CONN_DELAY_PRIMARY_DRIVER_MILLIS_KEY = "tag_conn_delay_primary_driver_millis";
    protected static final String PREF_TAG_CONN_DELAY_PRIMARY_DRIVER_MILLIS_DEFAULT = "" + 0;
    protected static final String PREF_TAG_CONN_DELAY_SECONDARY_DRIVER_MILLIS_KEY = "tag_conn_delay_secondary_driver_millis";
    protected static final String PREF_TAG_CONN_DELAY_SECONDARY_DRIVER_MILLIS_DEFAULT = "" + 0;
    protected static final String PREF_TAG_CONN_DELAY_LOW_BATTERY_OR_NO_LOCATION_MILLIS_KEY = "tag_conn_delay_no_location_or_low_battery_millis";
    protected static final String PREF_TAG_CONN_DELAY_LOW_BATTERY_OR_NO_LOCATION_MILLIS_DEFAULT = "" + 0;

    public static final String PREF_AWS_TOKEN_KEY = "aws_token";
    /**
     * The token and region feed the bucket, queue and S3 host names built near the end of the
     * class. The token also prefixes the version string outside release mode.
     */
    public static final String PREF_AWS_TOKEN_DEFAULT = "prod";
    protected static final String PREF_AWS_REGION_DEFAULT = "us-west-2";
    protected static final String PREF_AWS_REGION_KEY = "aws_region";

    protected static final String PREF_REMOTE_LOGGING_BASE_URL_KEY = "remote_logging_base_url";
    protected static final String PREF_REMOTE_LOGGING_BASE_URL_DEFAULT = "https://mobile-log.vendor.example";
    protected static final String PREF_VTRACK_UPLOAD_PATH_KEY = "datamanager_url_upload_path";
    protected static final String PREF_VTRACK_UPLOAD_PATH_DEFAULT = "/VTrack/mobile/submit";

    public static final String PREF_PROXY_BASE_URL_KEY = "proxy_server_base_url";
    public static final String PREF_PROXY_BASE_URL_DEFAULT = "https://mobile-proxy.vendor.example";

    protected static final String PREF_ENABLE_OFF_DUTY_SCHEDULE_KEY = "enable_off_duty_schedule";
    /**
     * Shares RecordingSchedule's default constant, so isFleetUser reports the same value that the
     * schedule uses when nothing is stored.
     */
    protected static final Boolean PREF_ENABLE_OFF_DUTY_SCHEDULE_DEFAULT = RecordingSchedule.RECORDING_SCHEDULE_ACTIVE_DEFAULT;

    public static final String PREF_TAG_BLACK_LIST_TIME_SERVER_REJECTION_SECONDS_KEY = "tag_black_list_time_for_server_rejection_seconds";
    /**
     * Evaluates to "300" seconds. The general-failure time below is "60".
     */
    public static final String PREF_TAG_BLACK_LIST_TIME_SERVER_REJECTION_SECONDS_DEFAULT = "" + 5 * 60;
    public static final String PREF_TAG_BLACK_LIST_TIME_GENERAL_FAILURE_KEY = "tag_black_list_time_for_general_failure_seconds";
    public static final String PREF_TAG_BLACK_LIST_TIME_GENERAL_FAILURE_DEFAULT = "" + 60;

    protected static final String PREF_TAG_ENCRYPTION_MODE_KEY = "tag_encryption_mode";
    /**
     * Must be one of the exact strings that getTagEncryptionMode recognises. Any other value,
     * including a mistyped override, maps to NEVER.
     */
    protected static final String PREF_TAG_ENCRYPTION_MODE_DEFAULT = "optional_encrypt";

    public static final String PREF_TAG_ACTIVATION_NEGATIVE_INDICATION_TIMEOUT_SECONDS_KEY = "tag_activation_negative_indication_timeout_seconds";
    public static final String PREG_TAG_ACTIVATION_NEGATIVE_INDICATION_TIMEOUT_SECONDS_DEFAULT = "0";

    public static final String PREF_TAG_TRIP_WAIT_END_MAX_DELAY_KEY = "tag_trip_wait_end_max_delay";
    public static final String PREF_TAG_TRIP_WAIT_END_MAX_DELAY_DEFAULT = "600000";
    public static final String PREF_TAG_TRIP_WAIT_END_MIN_SPEED_KEY = "tag_trip_wait_end_min_speed";
    public static final String PREF_TAG_TRIP_WAIT_END_MIN_SPEED_DEFAULT = "9";

    protected static final String PREF_GPS_START_TIMEOUT_MS_KEY = "gps_start_timeout_msec";
    /**
     * The parenthesised product followed by + "" gives "300000". The on and off duty cycles below
     * give "10000" and "50000".
     */
    protected static final String PREF_GPS_START_TIMEOUT_MS_DEFAULT = (1000 * 60 * 5) + "";
    protected static final String PREF_GPS_ON_DUTY_CYCLE_MS_KEY = "gps_on_duty_cycle_msec";
    protected static final String PREF_GPS_ON_DUTY_CYCLE_MS_DEFAULT = (1000 * 10) + "";
    protected static final String PREF_GPS_OFF_DUTY_CYCLE_MS_KEY = "gps_off_duty_cycle_msec";
    protected static final String PREF_GPS_OFF_DUTY_CYCLE_MS_DEFAULT = (1000 * 50) + "";

    protected static final String PREF_GPS_FAILURE_MIN_TRIP_DURATION_SEC_KEY = "gps_failure_min_trip_duration_sec";
    protected static final String PREF_GPS_FAILURE_MIN_TRIP_DURATION_SEC_DEFAULT = "240";
    protected static final String PREF_GPS_FAILURE_COVERAGE_PCT_KEY = "gps_failure_coverage_pct";
    protected static final String PREF_GPS_FAILURE_COVERAGE_PCT_DEFAULT = "50";

    protected static final String PREF_GPS_SAMPLING_MIN_TIME_MSEC_KEY = "gps_min_time_ms";
    protected static final String PREF_GPS_SAMPLING_MIN_TIME_MSEC_DEFAULT = "0";
    protected static final String PREF_GPS_SAMPLING_MIN_DISTANCE_METERS_KEY = "gps_min_distance_meters";
    protected static final String PREF_GPS_SAMPLING_MIN_DISTANCE_METERS_DEFAULT = "0";

    protected static final String PREF_MAX_APP_FOREGROUND_ELAPSED_KEY = "max_app_foreground_elapsed";
    /**
     * The 1000L literal makes this long arithmetic, giving 86,400,000 ms.
     */
    protected static final String PREF_MAX_APP_FOREGROUND_ELAPSED_DEFAULT = (1000L * 60 * 60 * 24) + "";      // 24 Hours

    public static final String PREF_DRIVE_DETECTOR_USE_NETLOC_OVERRIDE_GOOGLE_PLAY_KEY = "use_netloc_override";
    public static final Boolean PREF_DRIVE_DETECTOR_USE_NETLOC_OVERRIDE_GOOGLE_PLAY_DEFAULT = true;
    public static final String PREF_DRIVE_DETECTOR_NETLOC_OVERRIDE_GOOGLE_PLAY_DELAY_SEC_KEY = "netloc_override_delay_sec";
    public static final String PREF_DRIVE_DETECTOR_NETLOC_OVERRIDE_GOOGLE_PLAY_DELAY_SEC_DEFAULT = "120";
    public static final String PREF_DRIVE_DETECTOR_IN_DRIVE_ACTIVITY_CHECK_MS_KEY = "drive_detector_in_drive_activity_check_ms_key";
    public static final String PREF_DRIVE_DETECTOR_IN_DRIVE_ACTIVITY_CHECK_MS_DEFAULT = "180000";

    public static final String PREF_DRIVE_DETECTOR_USE_PHANTOM_DETECTION_KEY = "drive_detector_use_phantom_detection";
    public static final Boolean PREF_DRIVE_DETECTOR_USE_PHANTOM_DETECTION_DEFAULT = true;

    public static final String PREF_DRIVE_DETECTOR_ALLOW_MOCK_PHANTOMS_KEY = "drive_detector_allow_mock_phantoms";
    public static final Boolean PREF_DRIVE_DETECTOR_ALLOW_MOCK_PHANTOMS_DEFAULT = true;

    public static final String PREF_DRIVE_DETECTOR_PERIODIC_CHECK_MS_KEY = "drive_detector_periodic_check_ms";
    public static final String PREF_DRIVE_DETECTOR_PERIODIC_CHECK_MS_DEFAULT = "300000";  // 5minutes

    protected static final String PREF_MIN_DISTANCE_GEOCODING_KEY = "min_distance_geocoding";
    protected static final String PREF_MIN_DISTANCE_GEOCODING_DEFAULT = "" + 1000 * 10;      // 10 Km, in meters
    protected static final String PREF_MAX_DISTANCE_FORCE_GEOCODING_KEY = "max_distance_force_geocoding";
    protected static final String PREF_MAX_DISTANCE_FORCE_GEOCODING_DEFAULT = "" + 1000 * 100;      // 100 Km, in meters

    public static final String PREF_NUMBER_DAY_TO_KEEP_TRIP_KEY = "number_days_to_keep_trip";
    public static final String PREF_NUMBER_DAY_TO_KEEP_TRIP_DEFAULT = "30";

    protected static final String PREF_WIFI_MAX_LOGGED_AP_NUM_KEY = "wifi_max_logger_ap_num";
    protected static final String PREF_WIFI_MAX_LOGGED_AP_NUM_DEFAULT = "5";

    protected static final String PREF_DRIVE_DETECTOR_MIN_BATTERY_LEVEL_TO_START_DRIVE_KEY = "drive_detector_min_battery_level_to_start_drive";
    protected static final String PREF_DRIVE_DETECTOR_MIN_BATTERY_LEVEL_TO_START_DRIVE_DEFAULT = "10";

    protected static final String PREF_DISABLE_LEADERBOARD_CSV_KEY = "disable_leaderboard_csv";
    public static final String PREF_MAX_VIEW_LOCATIONS_KEY = "max_view_locations";
    public static final String PREF_MAX_VIEW_LOCATIONS_DEFAULT = "250";
    public static final String PREF_SVR_SUPPRESS_PERIOD_KEY = "svr_suppress_period";
    /**
     * Evaluates to "900000" ms (15 minutes). The location timeout below is "120000".
     */
    public static final String PREF_SVR_SUPPRESS_PERIOD_DEFAULT = "" + 1000L * 60 * 15;
    public static final String PREF_SVR_LOCATION_TIMEOUT_KEY = "svr_location_timeout";
    public static final String PREF_SVR_LOCATION_TIMEOUT_DEFAULT = "" + 1000L * 120;
    /**
     * Comma-separated short values parsed by getCsvPreferenceAsListOfShorts. It has no DEFAULT, so
     * getDefaults registers it with the empty string.
     */
    public static final String PREF_TAG_COMPANY_CSV_KEY = "tag_company_id_csv";
    protected static final String PREF_JSON_STREAM_MAX_FILE_SIZE_KEY = "json_stream_max_file_size";
    /**
     * Evaluates to "65536" bytes, matching the fallback in getMaxTickUploadFileSize.
     */
    protected static final String PREF_JSON_STREAM_MAX_FILE_SIZE_DEFAULT = (64 * 1024) + "";
    protected static final String PREF_JSON_STREAM_MAX_AGE_FORCE_UPLOAD_KEY = "json_stream_max_age_force_upload";
    /**
     * Int arithmetic is enough here: 3 days is 259,200,000 ms, which is below Integer.MAX_VALUE.
     */
    protected static final String PREF_JSON_STREAM_MAX_AGE_FORCE_UPLOAD_DEFAULT = (3 * 24 * 60 * 60 * 1000) + "";
    protected static final String PREF_MIN_SPEED_TO_SHOW_UNSCORED_TRIP_KEY = "min_speed_to_show_unscored_trip";
    protected static final String PREF_MIN_SPEED_TO_SHOW_UNSCORED_TRIP_DEFAULT = "6.7";
    protected static final String PREF_MIN_SPEED_SAMPLES_TO_SHOW_UNSCORED_TRIP_KEY = "min_speed_samples_to_show_unscored_trip";
    protected static final String PREF_MIN_SPEED_SAMPLES_TO_SHOW_UNSCORED_TRIP_DEFAULT = "2";
    public static final String PREF_TAG_COMPANY_ID_CACHE_DURATION_KEY = "tag_company_id_cache_duration";
    /**
     * Evaluates to "14400000" ms, four hours.
     */
    public static final String PREF_TAG_COMPANY_ID_CACHE_DURATION_DEFAULT = "" + 4 * 60 * 60 * 1000L;

    // Drive detector
    public static final String PREF_DRIVE_DETECTOR_B_S_KEY = "drive_detector_b_s";
    public static final String PREF_DRIVE_DETECTOR_B_S_DEFAULT = "30";
    public static final String PREF_DRIVE_DETECTOR_S_THR_S_KEY = "drive_detector_s_thr_s";
    public static final String PREF_DRIVE_DETECTOR_S_THR_S_DEFAULT = "60";
    public static final String PREF_DRIVE_DETECTOR_B_E_KEY = "drive_detector_b_e";
    public static final String PREF_DRIVE_DETECTOR_B_E_DEFAULT = "90";
    public static final String PREF_DRIVE_DETECTOR_S_THR_E_KEY = "drive_detector_s_thr_e";
    public static final String PREF_DRIVE_DETECTOR_S_THR_E_DEFAULT = "150";

    //Extended Drive Detector Config
    public static final String PREF_STOP_IF_RECENT_DISTANCE_LESS_THAN_X_METERS_KEY = "drive_detector_stop_if_recent_distance_less_than_x_meters";
    public static final String PREF_STOP_IF_RECENT_DISTANCE_LESS_THAN_X_METERS_DEFAULT = "50";

    public static final String PREF_DRIVE_DETECTOR_RECENT_GPS_WINDOW_MS_KEY = "drive_detector_recent_gps_window_ms";
    public static final String PREF_DRIVE_DETECTOR_RECENT_GPS_WINDOW_MS_DEFAULT = "300000";
    public static final String PREF_DRIVE_DETECTOR_STOP_IF_NO_LOCATION_MS_KEY = "drive_detector_stop_if_no_location_ms_key";
    public static final String PREF_DRIVE_DETECTOR_STOP_IF_NO_LOCATION_MS_DEFAULT = "300000";
    public static final String PREF_DRIVE_DETECTOR_STOP_IF_SPEED_LESS_THAN_KEY = "drive_detector_stop_if_speed_less_than";
    public static final String PREF_DRIVE_DETECTOR_STOP_IF_SPEED_LESS_THAN_DEFAULT = "1";
    public static final String PREF_DRIVE_DETECTOR_ASSUME_STILL_AFTER_MS_KEY = "drive_detector_assume_still_after_ms";
    public static final String PREF_DRIVE_DETECTOR_ASSUME_STILL_AFTER_MS_DEFAULT = "299000";
    public static final String PREF_DRIVE_DETECTOR_MIN_TIME_SINCE_PHANTOM_KEY = "drive_detector_min_time_since_phantom";
    public static final String PREF_DRIVE_DETECTOR_MIN_TIME_SINCE_PHANTOM_DEFAULT = "1800000";
    public static final String PREF_DRIVE_DETECTOR_MIN_DISTANCE_FROM_PHANTOM_KEY = "drive_detector_min_distance_from_phantom";
    public static final String PREF_DRIVE_DETECTOR_MIN_DISTANCE_FROM_PHANTOM_DEFAULT = "100";

    public static final String PREF_DRIVE_DETECTOR_W_UNKNOWN_KEY = "drive_detector_w_unknown";
    public static final String PREF_DRIVE_DETECTOR_W_UNKNOWN_DEFAULT = "0.2";
    public static final String PREF_DRIVE_DETECTOR_W_ON_BICYCLE_KEY = "drive_detector_w_on_bicycle";
    public static final String PREF_DRIVE_DETECTOR_W_ON_BICYCLE_DEFAULT = "0.2";
    public static final String PREF_DRIVE_DETECTOR_W_ON_FOOT_KEY = "drive_detector_w_on_foot";
    public static final String PREF_DRIVE_DETECTOR_W_ON_FOOT_DEFAULT = "0.8";
    public static final String PREF_DRIVE_DETECTOR_W_TILTING_KEY = "drive_detector_w_tilting";
    public static final String PREF_DRIVE_DETECTOR_W_TILTING_DEFAULT = "0.1";
    public static final String PREF_DRIVE_DETECTOR_W_STILL_U_KEY = "drive_detector_w_still_u";
    public static final String PREF_DRIVE_DETECTOR_W_STILL_U_DEFAULT = "0.5";
    public static final String PREF_DRIVE_DETECTOR_W_STILL_D_KEY = "drive_detector_w_still_d";
    public static final String PREF_DRIVE_DETECTOR_W_STILL_D_DEFAULT = "-0.1";
    public static final String PREF_DRIVE_DETECTOR_C_MIN_IN_VEHICLE_KEY = "drive_detector_c_min_in_vehicle";
    public static final String PREF_DRIVE_DETECTOR_C_MIN_IN_VEHICLE_DEFAULT = "1";
    public static final String PREF_DRIVE_DETECTOR_Z_STILL_KEY = "drive_detector_z_still";
    public static final String PREF_DRIVE_DETECTOR_Z_STILL_DEFAULT = "90";

    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_TIMEOUT_KEY = "drive_detector_startmonitor_timeout_key";
    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_TIMEOUT_DEFAULT = "120000";
    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPS_CHECKDUR_KEY = "drive_detector_startmonitor_gps_checkdur";
    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPS_CHECKDUR_DEFAULT = "60000";
    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPS_INTERSAMPLE_TIME_KEY = "drive_detector_startmonitor_gps_intersample_time";
    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPS_INTERSAMPLE_TIME_DEFAULT = "1000";
    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_S_THR_KEY = "drive_detector_startmonitor_s_thr";
    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_S_THR_DEFAULT = "30";
    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPSSPD_SPD_THR_KEY = "drive_detector_startmonitor_gpsspd_spd_thr";
    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPSSPD_SPD_THR_DEFAULT = "3";
    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPSSPD_NONZERO_THR_KEY = "drive_detector_startmonitor_gpsspd_nonzero_thr";
    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPSSPD_NONZERO_THR_DEFAULT = "3";

    public static final String PREF_DRIVE_DETECTOR_IGNORE_WALK_SPEED_KEY = "drive_detector_ignore_walk_speed";
    public static final String PREF_DRIVE_DETECTOR_IGNORE_WALK_SPEED_DEFAULT = "11"; // 11m/s

    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_S_THR_KEY = "drive_detector_trafficmonitor_s_thr";
    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_S_THR_DEFAULT = "50";
    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPSSPD_THR_KEY = "drive_detector_trafficmonitor_gpsspd_thr";
    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPSSPD_THR_DEFAULT = "2";
    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPSSPD_NONZERO_THR_KEY = "drive_detector_trafficmonitor_gpsspd_nonzero_thr";
    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPSSPD_NONZERO_THR_DEFAULT = "3";
    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_RAMP_THR_KEY = "drive_detector_trafficmonitor_ramp_thr";
    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_RAMP_THR_DEFAULT = ""+25*1000; // 25km
    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPS_INTERSAMPLE_TIME_KEY = "drive_detector_trafficmonitor_gps_intersample_time";
    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPS_INTERSAMPLE_TIME_DEFAULT = "2000";
    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPS_CHECKDUR_KEY = "drive_detector_trafficmonitor_gps_checkdur";
    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPS_CHECKDUR_DEFAULT = "20000";

    public static final String PREF_DRIVE_DETECTOR_GEOEXIT_DRIVING_CONFIDENCE_KEY = "drive_detector_geoexit_driving_confidence";
    public static final String PREF_DRIVE_DETECTOR_GEOEXIT_DRIVING_CONFIDENCE_DEFAULT = ""+50;

    static public final String PREF_IS_RESTARTABLE_MAX_MINUTES_KEY = "is_restartable_max_minutes";
    static public final String PREF_IS_RESTARTABLE_MAX_MINUTES_DEFAULT = "10";

    protected static final String PREF_CLOG_TIME_BEFORE_SHIP_MS_KEY = "clog_time_before_ship_msecs";
    protected static final String PREF_CLOG_TIME_BEFORE_SHIP_MS_DEFAULT = "21600000"; // 6 hrs

    static public final String PREF_PHONE_IMPACT_NET_ACCEL_IMPACT_THRESHOLD_KEY = "phone_impact_net_accel_impact_threshold";
    static public final String PREF_PHONE_IMPACT_NET_ACCEL_IMPACT_THRESHOLD_DEFAULT = "1.5";

    static public final String PREF_PHONE_IMPACT_NET_ACCEL_IMPACT_WINDOW_SECONDS_KEY = "phone_impact_net_accel_impact_window_seconds";
    static public final String PREF_PHONE_IMPACT_NET_ACCEL_IMPACT_WINDOW_SECONDS_DEFAULT = "10";

    static public final String PREF_PHONE_IMPACT_NET_ACCEL_STOPPED_THRESHOLD_KEY = "phone_impact_net_accel_stopped_threshold";
    static public final String PREF_PHONE_IMPACT_NET_ACCEL_STOPPED_THRESHOLD_DEFAULT = "1.0";

    static public final String PREF_PHONE_IMPACT_SECONDS_STOPPED_THRESHOLD_KEY = "phone_impact_seconds_stopped_threshold";
    static public final String PREF_PHONE_IMPACT_SECONDS_STOPPED_THRESHOLD_DEFAULT = "30";

    static public final String PREF_PHONE_IMPACT_EWMA_ACCEL_ALPHA_KEY = "phone_impact_emwa_accel_alpha_value";
    static public final String PREF_PHONE_IMPACT_EWMA_ACCEL_ALPHA_DEFAULT = "0.1";

    static public final String PREF_PHONE_IMPACT_EWMA_ACCEL_RESET_THRESHOLD_KEY = "phone_impact_emwa_accel_reset_threshold";
    static public final String PREF_PHONE_IMPACT_EWMA_ACCEL_RESET_THRESHOLD_DEFAULT = "20";

    static public final String PREF_PHONE_IMPACT_GPS_SPEED_WINDOW_SECONDS_KEY = "phone_impact_gps_speed_window_seconds";
    static public final String PREF_PHONE_IMPACT_GPS_SPEED_WINDOW_SECONDS_DEFAULT = "60";

    static public final String PREF_PHONE_IMPACT_GPS_SPEED_THRESHOLD_KEY = "phone_impact_gps_speed_threshold";
    static public final String PREF_PHONE_IMPACT_GPS_SPEED_THRESHOLD_DEFAULT = "13.4";

    static public final String PREF_PHONE_IMPACT_GPS_SPEED_STOPPED_THRESHOLD_KEY = "phone_impact_gps_speed_stopped_threshold";
    static public final String PREF_PHONE_IMPACT_GPS_SPEED_STOPPED_THRESHOLD_DEFAULT = "1.0";

    static public final String PREF_PHONE_IMPACT_GPS_ACCEL_IMPACT_WINDOW_SECONDS_KEY = "phone_impact_gps_accel_impact_window_seconds";
    static public final String PREF_PHONE_IMPACT_GPS_ACCEL_IMPACT_WINDOW_SECONDS_DEFAULT = "10";

    static public final String PREF_PHONE_IMPACT_GPS_ACCEL_IMPACT_THRESHOLD_KEY = "phone_impact_gps_accel_impact_threshold";
    static public final String PREF_PHONE_IMPACT_GPS_ACCEL_IMPACT_THRESHOLD_DEFAULT = "-4.0";

    /**
     * Created by initTrustKitInstance the first time reinitialize runs for this instance, and
     * returned as-is by getTrustKitInstance.
     */
    private TrustKit mTrustKitInstance;

    protected static final String PREF_IMPACT_ALERT_DELAY_BEFORE_SEND_KEY = "impact_alert_time_to_send";
    protected static final String PREF_IMPACT_ALERT_DELAY_BEFORE_SEND_DEFAULT = "10000";

    protected static final String PREF_MIGRATED_FLAG = "prefs_migrated";

    /**
     * Stored as an int code via putInt. getActiveDriveDetector maps it back through
     * DriveDetectorType.getEnum and reads 0 when unset.
     */
    public static final String ACTIVE_DRIVE_DETECTOR_KEY = "active_drive_detector";

    public static final int ACTIVE_DRIVE_DETECTOR_DEFAULT = 0;

    public static final String PREF_AUTOMATIC_LOCATION_POST_PERIOD_MS_KEY = "automatic_location_post_period_ms";
    public static final String PREF_AUTOMATIC_LOCATION_POST_PERIOD_MS_DEFAULT = "-1";

    /**
     * When present in a server map, this value must parse as an int, or setServerConfiguration
     * throws before writing anything.
     */
    public static final String PREF_CONFIG_VERSION_KEY = "config_version";
    public static final String PREF_CONFIG_VERSION_DEFAULT = "1";

    public static final String PREF_CONFIG_TAG_KEY = "config_tag";
    public static final String PREF_CONFIG_TAG_DEFAULT = "cmt";

    /**
     * Prefixes for component entries: setComponentName stores NAME_CLASS and NAME_PACKAGE, for
     * example TRIP_RECORDING_SERVICE_PACKAGE.
     */
    static String TRIP_RECORDING_SERVICE = "TRIP_RECORDING_SERVICE";

    private final UserProfileManager mUserProfileManager;

    /**
     * Read once from the sdk_version_tag string resource in the constructor.
     */
    final String SDK_VERSION;

    // The Android Keystore cipher for the internal CMT user ID
    private final UserIdCipher mKeystore;

    /**
     * Singleton instance. It is assigned only inside the synchronized getConfiguration(Context,
     * SharedPreferences), and the constructor is private.
     */
    private static AppConfiguration sConfiguration;

    /**
     * Main preference store, passed in at creation from Sp.get(context). Most getters read it, and
     * writeConfig writes the merged overrides into it.
     */
    private final SharedPreferences mPrefs;

    static String ANOMALY_RECEIVER = "ANOMALY_RECEIVER";

    // These are cached when the configuration is loaded
    private static boolean sEnablePhoneTelematicsLogging = true;
    /**
     * Copied from the store by setPhoneTelematicsLogging. It stays false until the first instance
     * is built.
     */
    private static boolean sShowPii;

    /**
     * Application context, so the long-lived singleton doesn't hold on to an Activity.
     */
    final private Context mContext;

    /**
     * Creates the singleton on first use with the store returned by Sp.get(context). Later calls
     * return the same instance and ignore the context.
     */
    public static AppConfiguration getConfiguration(final Context context) {
        return AppConfiguration.getConfiguration(context, Sp.get(context));
    }

    /**
     * Synchronized on the class, so two threads can't both see null and build two instances. The
     * static logging flags are loaded right after construction, so they match the stored prefs
     * before any caller uses the instance.
     */
    synchronized private static AppConfiguration getConfiguration(Context c, SharedPreferences sp) {
        if (sConfiguration == null) {
            sConfiguration = new AppConfiguration(c, sp);
            setPhoneTelematicsLogging(sConfiguration.mPrefs);
        }

        return sConfiguration;
    }

    // getConfiguration(Context) must have been called before
    synchronized public static AppConfiguration getConfiguration() {
        // Throws rather than building an instance, since no Context is available to construct one.
        if (sConfiguration == null) {
            throw new IllegalArgumentException("Must use getConfiguration(Context) at least once before using this method.");
        }

        return sConfiguration;
    }

    // we have to rely on callers of this method to keep only one object
    private AppConfiguration(Context context, SharedPreferences prefs) {
        mContext = context.getApplicationContext();

        mPrefs = prefs;

        SDK_VERSION = context.getString(R.string.sdk_version_tag);

        mUserProfileManager = UserProfileManager.get(context);

        // The cipher exists only on API 23+, matching the SDK_INT check in isKeystoreEnabled. Both
        // getUserSecret and setUserID check isKeystoreEnabled before touching mKeystore.
        if (Build.VERSION.SDK_INT >= 23) {
            mKeystore = new UserIdCipher(context);
        } else {
            mKeystore = null;
        }

        // Runs last, once every final field is set, because the init steps read mPrefs and
        // mContext.
        reinitialize();
    }

    /**
     * Safe to call again after construction because each step is idempotent. The version name and
     * code are rewritten only on change, the device id and user foreground setting only when
     * missing, and the TrustKit instance only when null.
     */
    @Override
    public void reinitialize() {
        // remove an empty user ID stored in SharedPreferences
        String userId = mPrefs.getString(INTERNAL_USER_ID_KEY, null);

        // An empty stored secret would make getUserSecret return "" and isAuthenticated return
        // true, so it is removed. Null or non-empty values are left as they are.
        if (userId == null || (!userId.isEmpty() && !userId.equals(""))) {
            // Proper/non null user ID. No need to do anything
        } else {
            CLog.w(TAG, "Clearing empty user id");
            mPrefs.edit().remove(INTERNAL_USER_ID_KEY).apply();
        }

        // initDeviceID runs before the foreground step and may also copy the API key from the
        // manifest in the same commit.
        initVersion();
        initDeviceID();
        initServiceForeground();
        initTrustKitInstance();
    }

    /**
     * Builds the override whitelist by reflection on every call, with no caching. First, each
     * PREF…KEY field's value maps to "". Then each PREF…DEFAULT replaces the entry for its paired
     * key with the default's value, so the value's type tells callers whether a key is Boolean or
     * String. Keys without a DEFAULT keep the empty string.
     */
    private HashMap<String, Object> getDefaults() {
        Field[] fields = AppConfiguration.class.getDeclaredFields();
        HashMap<String, Object> defaults = new HashMap<String, Object>();

        // start by adding all fields that end with KEY and whose value does not matter
        HashMap<String, String> keyFields = new HashMap<String, String>();
        // Group 1 keeps the trailing underscore: PREF_ENABLE_SVR_KEY gives PREF_ENABLE_SVR_, so
        // the KEY and DEFAULT stems line up exactly.
        Pattern pattern = Pattern.compile("^(PREF.*)KEY$");
        for (Field field : fields) {
            int flags = field.getModifiers();
            // 28 is protected|static|final (4+8+16) and 25 is public|static|final (1+8+16).
            // Private constants and any other modifier mix are skipped.
            if (flags==28 || flags== 25)  // we're looking for protected or public static final
            {
                Matcher matcher = pattern.matcher(field.getName());
                if (matcher.find()) {
                    try {
                        String fieldName = field.getName();
                        // Static field, so get takes null as the instance.
                        String key = (String) field.get(null);
                        keyFields.put(fieldName, key);
                        defaults.put(key, "");
                    } catch (Exception e) {
                        // if we catch an exception, we'll just skip this pref
                        CLog.e(TAG, "getDefaults", e);
                    }
                }
            }
        }

        // now, go over all field that end in DEFAULT, strip DEFAULT and look for the KEY
        pattern = Pattern.compile("^(PREF.*)DEFAULT$");
        // This loop doesn't filter on modifiers. It relies on the keyFields lookup to find the
        // paired KEY field by name.
        for (Field field : fields) {
            Matcher matcher = pattern.matcher(field.getName());
            if (matcher.find()) {
                try {
                    // Example: PREF_GPS_FAILURE_COVERAGE_PCT_DEFAULT gives the stem
                    // PREF_GPS_FAILURE_COVERAGE_PCT_. Its KEY field maps to
                    // "gps_failure_coverage_pct", so that entry becomes "50".
                    String fieldName = keyFields.get(matcher.group(1) + "KEY");
                    Class<?> type = field.getType();
                    // Boxed Boolean fields fall through to field.get, which returns a Boolean.
                    // Both boolean and Boolean defaults therefore end up as Boolean in the map.
                    if (boolean.class == type) {
                        boolean value = field.getBoolean(null);
                        defaults.put(fieldName, value);
                    } else if (int.class == type) {
                        int value = field.getInt(null);
                        defaults.put(fieldName, value);
                    } else if (long.class == type) {
                        long value = field.getLong(null);
                        defaults.put(fieldName, value);
                    } else {
                        defaults.put(fieldName, field.get(null));
                    }
                } catch (Exception e) {
                    CLog.e(TAG, "getDefaults", e);
                }
            }
        }

        return defaults;
    }

    /**
     * Copies every entry of a SharedPreferences-supported type into the editor and applies it.
     * Entries of other types, including null values, are skipped. Keys already in the target but
     * absent from the source are kept, since the editor isn't cleared.
     */
    public static void copySharedPreferences(SharedPreferences from, SharedPreferences.Editor to)
    {
        Map<String, ?> oldPrefs = from.getAll();
        for (Map.Entry<String, ?> e : oldPrefs.entrySet()) {
            Object value = e.getValue();
            String key = e.getKey();

            if (value instanceof String) {
                to.putString(key, (String) value);
            } else if (value instanceof Set<?>) {
                //noinspection unchecked
                to.putStringSet(key, (Set<String>) value);
            } else if (value instanceof Integer) {
                to.putInt(key, (int) value);
            } else if (value instanceof Long) {
                to.putLong(key, (long) value);
            } else if (value instanceof Float) {
                to.putFloat(key, (float) value);
            } else if (value instanceof Boolean) {
                to.putBoolean(key, (boolean) value);
            }
        }
        to.apply();
    }

    // overrides all preferences that can be overriden!
    public void setServerConfiguration(HashMap<String, String> prefs) {
        // Processing runs in order: the version check first, then unknown keys are dropped,
        // Boolean-typed keys are parsed from their text, and every other value is kept as the raw
        // server string.
        HashMap<String, Object> overrides = new HashMap<String, Object>();

        // A missing version only logs a warning. A non-integer version throws before any store is
        // touched.
        if (! prefs.containsKey(PREF_CONFIG_VERSION_KEY)) {
            CLog.w(TAG, "Missing version key");
        } else {
            try {
                Integer.parseInt(prefs.get(PREF_CONFIG_VERSION_KEY));
            } catch (NumberFormatException e) {
                CLog.e(TAG, "Config version not integer");
                throw new RuntimeException("Value of "+ PREF_CONFIG_VERSION_KEY +" key must be an integer.");
            }
        }

        HashMap<String, Object> defaults = getDefaults();

        // don't just blindly put everything in overrides, since bad value can break stuff
        // only known keys are taken; Boolean prefs are converted from their string form
        for (String key : prefs.keySet()) {
            if (! defaults.containsKey(key) ) {
                continue;
            }

            // "true" and "on" give true, "false" and "off" give false, and any other text, such as
            // "yes", also gives false.
            if (defaults.get(key) instanceof Boolean) {
                // make sure we cast the string values to Boolean object
                Boolean value = false;
                if (prefs.get(key).equals("true") || prefs.get(key).equals("on"))
                    value = true;
                else if (prefs.get(key).equals("false") || prefs.get(key).equals("off"))
                    value = false;

                overrides.put(key, value);
            } else {
                overrides.put(key, prefs.get(key));
            }
        }

        // store any changes to defaults from server in a separate sharedprefs
        SharedPreferences tmp = mContext.getSharedPreferences("cmt_sdk_server_config", Context.MODE_PRIVATE);
        // The server side store is cleared first, so a key the server stops sending no longer
        // overrides after this call.
        writeSharedPreferences(tmp, overrides, true);

        // allow changes to designated preferences
        writeConfig("server");
    }

    /**
     * Each accepted key must be in getDefaults and its value must have exactly the default's
     * class. Boolean keys need Boolean values, and numeric settings like
     * PREF_DRIVE_DETECTOR_B_S_KEY need a String such as "45"; an Integer 45 is logged and ignored.
     * The accepted set replaces the app side store, then writeConfig rebuilds the main store.
     */
    @Override
    public void setConfigurationDefaults(HashMap<String, Object> prefs,
                                         boolean enableRemote) {
        if (prefs == null) {
            throw new RuntimeException("setConfigurationDefaults: overrides cannot be null");
        }

        // either remote is or is not enabled, or the override field has changed
        if (enableRemote != mPrefs.getBoolean(ENABLE_REMOTE_CONFIG_KEY, ENABLE_REMOTE_CONFIG)) {
            // consume changes
            if (!enableRemote) {
                // Disabling stores false and empties the server side store, so the following
                // writeConfig applies app overrides alone. Enabling removes the flag so its true
                // default applies, and the server layer stays empty until setServerConfiguration
                // runs again.
                mPrefs.edit().putBoolean(ENABLE_REMOTE_CONFIG_KEY, enableRemote).apply();
                // server config only written when override is enabled. clear that too.
                mContext.getSharedPreferences("cmt_sdk_server_config", Context.MODE_PRIVATE).edit().clear().apply();
                CLog.i(TAG,"Remote config disabled");
            } else
                mPrefs.edit().remove(ENABLE_REMOTE_CONFIG_KEY).apply();
        }

        HashMap<String, Object> overrides = new HashMap<String, Object>();

        // don't just blindly put everything in overrides, since bad value can break stuff
        // check key is good and type of value matches the default's type
        HashMap<String, Object> defaults = getDefaults();
        for (String key : prefs.keySet()) {
            if (defaults.containsKey(key)) {
                if (defaults.get(key).getClass().equals(prefs.get(key).getClass())) {
                    overrides.put(key, prefs.get(key));
                } else {
                    CLog.w(TAG, "Ignoring config " + key + "->" + prefs.get(key) + " - class error. Expecting " + defaults.get(key).getClass() + ",  supplied " + prefs.get(key).getClass());
                }
            } else {
                CLog.w(TAG, "Ignoring unknown key " + key + "->" + prefs.get(key));
            }
        }

        // store the app's overrides in a separate sharedprefs
        SharedPreferences tmp = mContext.getSharedPreferences("cmt_sdk_app_config", Context.MODE_PRIVATE);
        // Cleared first, so app overrides from an earlier call that are absent now no longer
        // apply.
        writeSharedPreferences(tmp, overrides, true);

        // allow changes to designated preferences
        writeConfig("override");
    }

    // applies app overrides and then server config (server wins) onto the main prefs
    private void writeConfig(String source) {
        // App values are added first and server values second, so for a key in both the server's
        // value wins. For example, app PREF_ENABLE_SVR_KEY=true with server false writes false.
        Map<String, ?> newPrefs0 = mContext.getSharedPreferences("cmt_sdk_server_config", Context.MODE_PRIVATE).getAll();
        Map<String, ?> newPrefs1 = mContext.getSharedPreferences("cmt_sdk_app_config", Context.MODE_PRIVATE).getAll();
        HashMap<String, Object> newPrefs = new HashMap<String, Object>();
        for (Map.Entry<String, ?> entry : newPrefs1.entrySet())
        {
            newPrefs.put(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<String, ?> entry : newPrefs0.entrySet())
        {
            newPrefs.put(entry.getKey(), entry.getValue());
        }

        StringBuilder builder = new StringBuilder();

        // Only whitelisted keys are copied, so a stray key in either side store never reaches
        // mPrefs.
        HashMap<String, Object> defaults = getDefaults();

        SharedPreferences.Editor edit = mPrefs.edit();

        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            String key = entry.getKey();

            try {

                // if the key exists either in newPrefs, then it will have
                // a value associated with it. We are not checking the type of value in
                // newPrefs matches the type of value in defaults here
                if (newPrefs.containsKey(key)) {
                    builder.append(" [");
                    builder.append(key);
                    builder.append("=>");
                    builder.append(newPrefs.get(key));
                    builder.append("]");

                    // The default's type picks the typed setter. A side-store value of another
                    // type makes the cast throw; the catch below logs it and the loop moves on to
                    // the next key.
                    if (entry.getValue() instanceof Boolean)
                        edit.putBoolean(key, (boolean) newPrefs.get(key));
                    else
                        edit.putString(key, (String) newPrefs.get(key));

                } else {
                    // this key not in new prefs, so it will fall to app defaults.
                    // if it previously existed in this.prefs, then remove from this.prefs
                    if (mPrefs.contains(key)) {
                        // Removing the key makes getters fall back to their compiled-in defaults,
                        // which is how a withdrawn override is undone. Non-PREF keys such as the
                        // user foreground setting are never in the defaults map, so they are never
                        // removed here.
                        builder.append(" [X ");
                        builder.append(key);
                        builder.append("]");
                        edit.remove(key);
                    }
                }
            } catch (Exception e) {
                    CLog.e(TAG,"writeConfig key="+key,e);
            }
        }

        // One apply covers all keys, so readers of mPrefs see the merged result together. The
        // static logging flags are then refreshed from it.
        edit.apply();
        CLog.i(TAG, "config " + source + " " + builder.toString());

        setPhoneTelematicsLogging(mPrefs);
    }

    // write the given prefs to sp, optionally clearing it first
    private void writeSharedPreferences(SharedPreferences sp, HashMap<String, Object> prefs, boolean clear) {
        // With clear set, SharedPreferences applies the clear before this editor's puts regardless
        // of call order, so the store ends up holding exactly the given map.
        SharedPreferences.Editor edit = sp.edit();

        if (clear)
            edit.clear();

        for (String key : prefs.keySet()) {
            Object value = prefs.get(key);
            // Boolean, Integer and Long values go through typed setters, and String values take
            // the last branch.
            if (value instanceof Boolean)
                edit.putBoolean(key, (boolean) value);
            else if (value instanceof Integer)
                edit.putInt(key, (int) value);
            else if (value instanceof Long)
                edit.putLong(key, (long) value);
            else if (value instanceof Double)
                edit.putFloat(key, (Float) value);
            else
                edit.putString(key, (String) value);
        }

        edit.apply();
    }

    @Override
    public boolean isUploadOnWifiOnly() {
        return mPrefs.getBoolean(ENABLE_UPLOAD_ON_WIFI_ONLY_KEY, ENABLE_UPLOAD_ON_WIFI_ONLY_DEFAULT);
    }

    @Override
    public void setUploadOnWifiOnly(final boolean enable) {
        // Does nothing when the value is unchanged, so the fraud event and the upload reschedule
        // fire only on a real switch.
        if (isUploadOnWifiOnly() != enable) {
            CLog.i(TAG, "setUploadOnWifiOnly: " + enable);
            mPrefs.edit().putBoolean(ENABLE_UPLOAD_ON_WIFI_ONLY_KEY, enable).apply();

            FraudReporter.report(new FraudTuple(enable? FraudTuple.FraudEvent.UPLOAD_WIFI_ONLY_ON : FraudTuple.FraudEvent.UPLOAD_WIFI_ONLY_OFF));

            // Reschedules trip upload after the change so pending work runs under the new setting.
            TickUploadJobService.scheduleTripUpload(mContext, true);
        }
    }

    //<<<< BEGIN Service Foreground related methods/propreties  >>>>
    @Override
    public boolean isServiceForeground() {
        // The server flag can force foreground even when the user chose background. The user can't
        // turn foreground off while it is forced, which isServiceForegroundForced exposes.
        boolean serverPreference = mPrefs.getBoolean(PREF_SERVICE_FOREGROUND_KEY, PREF_SERVICE_FOREGROUND_DEFAULT);
        boolean userPreference = mPrefs.getBoolean(SERVICE_FOREGROUND_USER_SETTING, false);

        // foreground if either the server or the user asks for it
        return serverPreference || userPreference;
    }

    @Override
    public boolean isUserPreferenceServiceForeground() {
        return mPrefs.getBoolean(SERVICE_FOREGROUND_USER_SETTING, false);
    }

    @Override
    public boolean isServiceForegroundForced() {
        return mPrefs.getBoolean(PREF_SERVICE_FOREGROUND_KEY, PREF_SERVICE_FOREGROUND_DEFAULT);
    }

    @Override
    public void setUserPreferenceForServiceForeground(boolean newPrefServiceForground) {
        boolean oldPrefServiceForeground = mPrefs.getBoolean(SERVICE_FOREGROUND_USER_SETTING, false);
        // Returns early when the value is unchanged, so no service start or broadcast happens.
        if (newPrefServiceForground == oldPrefServiceForeground) {
            return;
        }

        CLog.i(TAG, "setUserPreferenceForServiceForeground changing to " + newPrefServiceForground);

        mPrefs.edit().putBoolean(SERVICE_FOREGROUND_USER_SETTING, newPrefServiceForground).apply();

        Intent intent = new Intent("com.talvario.action.ACTION_UI_SETTING_CHANGED");
        // Turning foreground on starts the service with the setting-changed intent. Turning it off
        // only sends that intent as a local broadcast.
        if (newPrefServiceForground) {
            // Start the service now
            AutoStartReceiver.launchService(mContext, intent);
        } else {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    //<<<< END Service Foreground related methods/propreties  >>>>

    @Override
    public boolean isPanicButtonEnabled() {
        return mPrefs.getBoolean(PANIC_BUTTON_ENABLED_KEY, PANIC_BUTTON_ENABLED_DEFAULT);
    }

    @Override
    public void setPanicButtonEnabled(boolean enable) {
        // The UI setting change is broadcast only when the stored value actually flips.
        if (isPanicButtonEnabled() != enable) {
            SharedPreferences.Editor edit = mPrefs.edit();
            edit.putBoolean(PANIC_BUTTON_ENABLED_KEY, enable);
            edit.apply();

            Intent intent = new Intent("com.talvario.action.ACTION_UI_SETTING_CHANGED");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    @Override
    public long getPanicButtonDelayBeforeSending() {
        // When the alert-before-sending switch is off, the delay is 0. Otherwise the stored string
        // is parsed: "10000" gives 10,000 ms, and unparsable text falls back to 10,000.
        if (!mPrefs.getBoolean(PREF_PANIC_BUTTON_ALERT_BEFORE_SENDING_KEY, PREF_PANIC_BUTTON_ALERT_BEFORE_SENDING_DEFAULT)) {
            return 0;
        }

        return getPreferenceAsLong(mPrefs, 10000L, PREF_PANIC_BUTTON_DELAY_BEFORE_SEND_KEY, PREF_PANIC_BUTTON_DELAY_BEFORE_SEND_DEFAULT);
    }

    //<<<< BEGIN DriveDetector Methods >>>>
    @Override
    public boolean setActiveDriveDetector(DriveDetectorType type) {
        // Refuses a tag detector on devices without BTLE and returns false. Every other request
        // returns true, including one that matches the current type and so changes nothing.
        if (type==DriveDetectorType.TAG && !TagConstants.deviceSupportsBTLE()) {
            CLog.e(TAG, "setActiveDriveDetector: Failed to change to BTLE Tag: not supported");
            return false;
        }

        // Writes and broadcasts only on an actual change.
        if (type!=getActiveDriveDetector()) {
            CLog.i(TAG, "setActiveDriveDetector " + type);
            SharedPreferences.Editor edit = Sp.get().edit();
            edit.putInt(ACTIVE_DRIVE_DETECTOR_KEY, DriveDetectorType.getCode(type));
            edit.apply();

            Intent intent = new Intent("com.talvario.action.CONFIGURATION_CHANGED");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        return true;
    }

    @Override
    public DriveDetectorType getActiveDriveDetector() {
        return DriveDetectorType.getEnum(mPrefs.getInt(ACTIVE_DRIVE_DETECTOR_KEY, ACTIVE_DRIVE_DETECTOR_DEFAULT));
    }
    //<<<< END DriveDetector Methods >>>>

    @Override
    public void setDriveDetectionActive(boolean active, String source) {
        // Compares against the stored client flag, not isDriveDetectionActive, so user and server
        // state don't decide whether the write happens. The log includes the combined result for
        // context.
        if (active != mPrefs.getBoolean(ENABLE_ANY_DRIVE_DETECTION_KEY, ENABLE_ANY_DRIVE_DETECTION_DEFAULT)) {
            CLog.i(TAG, "setDriveDetectionActive: active=" + active + " reason=" + source + " isDriveDetectionActive=" + isDriveDetectionActive());
            SharedPreferences.Editor edit = mPrefs.edit();
            edit.putBoolean(ENABLE_ANY_DRIVE_DETECTION_KEY, active);
            edit.apply();

            Intent intent = new Intent("com.talvario.action.CONFIGURATION_CHANGED");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    @Override
    public boolean isDriveDetectionActive() {
        // Three gates must all pass, checked in order: an active user, no server disable, and the
        // client switch on. The first failing gate returns false.
        if (! mUserProfileManager.isUserActive())
            return false;

        if (!isDriveDetectionAllowedByServer()) {
            return false;
        }
        else if (!isDriveDetectionAllowedByClient()) {
            return false;
        }

        return true;
    }

    @Override
    public boolean isDriveDetectionAllowedByServer() {
        // Detection is allowed when the server key is absent or false; only a stored true blocks
        // it. Because PREF_DISABLE_AUTO_DETECT_KEY is whitelisted, writeConfig removes it when no
        // override supplies it, which re-allows detection.
        return (!mPrefs.contains(PREF_DISABLE_AUTO_DETECT_KEY) || !mPrefs.getBoolean(PREF_DISABLE_AUTO_DETECT_KEY, PREF_DISABLE_AUTO_DETECT_DEFAULT));
    }

    @Override
    public boolean isDriveDetectionAllowedByClient() {
        return mPrefs.getBoolean(ENABLE_ANY_DRIVE_DETECTION_KEY, ENABLE_ANY_DRIVE_DETECTION_DEFAULT);
    }

    @Override
    public void setRecordBicycleTrips(boolean enabled) {
        if (isRecordBicycleTrips() != enabled) {
            CLog.i(TAG, "setRecordBicycleTrips " + enabled);
            SharedPreferences.Editor edit = mPrefs.edit();
            edit.putBoolean(RECORD_BICYCLE_KEY, enabled);
            edit.apply();
            Intent intent = new Intent("com.talvario.action.CONFIGURATION_CHANGED");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    @Override
    public boolean isRecordBicycleTrips() {
        return mPrefs.getBoolean(RECORD_BICYCLE_KEY, RECORD_BICYCLE_DEFAULT);
    }

    @Override
    public boolean isAllowCallStateMonitoring() {
        return mPrefs.getBoolean(PREF_ALLOW_CALL_STATE_MONITORING_KEY, PREF_ALLOW_CALL_STATE_MONITORING_DEFAULT);
    }

    @Override
    public boolean isRawRecordModeEnabled() {
        return mPrefs.getBoolean(PREF_RECORD_RAW_SENSOR_KEY, PREF_RECORD_RAW_SENSOR_DEFAULT);
    }

    @Override
    public boolean isManualRecordEnabled() {
        return mPrefs.getBoolean(PREF_ENABLE_MANUAL_RECORD_KEY, PREF_ENABLE_MANUAL_RECORD_DEFAULT);
    }

    @Override
    public boolean isSvrEnabled() {
        return mPrefs.getBoolean(PREF_ENABLE_SVR_KEY, PREF_ENABLE_SVR_DEFAULT);
    }

    @Override
    public boolean isBtAutoEnabled() {
        return mPrefs.getBoolean(PREF_ENABLE_BT_AUTO_MODE_KEY, PREF_ENABLE_BT_AUTO_MODE_DEFAULT);
    }

    @Override
    public long getTagConnectionDelayResetMillis() {
        // The stored value is text. The fallback 1000L * 60 * 2 = 120,000 ms is used only when
        // that text fails to parse; a missing key parses its "120000" default.
        return getPreferenceAsLong(mPrefs, 1000L * 60 * 2, PREF_TAG_CONN_DELAY_RESET_MILLIS_KEY, PREF_TAG_CONN_DELAY_RESET_MILLIS_DEFAULT);
    }

    @Override
    public long getTagConnectionDelayNotOnPolicy() {
        // The policy, driver and low-battery delays share this shape. A missing key parses its "0"
        // default, and bad text also gives 0.
        return getPreferenceAsLong(mPrefs, 0, PREF_TAG_CONN_DELAY_NOT_ON_POLICY_MILLIS_KEY, PREF_TAG_CONN_DELAY_NOT_ON_POLICY_MILLIS_DEFAULT);
    }

    @Override
    public long getTagConnectionDelayPrimaryDriver() {
        return getPreferenceAsLong(mPrefs, 0, PREF_TAG_CONN_DELAY_PRIMARY_DRIVER_MILLIS_KEY, PREF_TAG_CONN_DELAY_PRIMARY_DRIVER_MILLIS_DEFAULT);
    }

    @Override
    public long getTagConnectionDelaySecondaryDriver() {
        return getPreferenceAsLong(mPrefs, 0, PREF_TAG_CONN_DELAY_SECONDARY_DRIVER_MILLIS_KEY, PREF_TAG_CONN_DELAY_SECONDARY_DRIVER_MILLIS_DEFAULT);
    }

    @Override
    public long getTagConnectionDelayLowBatteryOrNoLocation() {
        return getPreferenceAsLong(mPrefs, 0, PREF_TAG_CONN_DELAY_LOW_BATTERY_OR_NO_LOCATION_MILLIS_KEY, PREF_TAG_CONN_DELAY_LOW_BATTERY_OR_NO_LOCATION_MILLIS_DEFAULT);
    }

    @Override
    public int getTagBlacklistTimeServerRejectionSeconds() {
        // Parsed as an int and clamped at 0: "300" gives 300, "-5" gives 0, and unparsable text
        // gives the fallback 0.
        return getPreferenceAsPositiveInteger(mPrefs, 0, PREF_TAG_BLACK_LIST_TIME_SERVER_REJECTION_SECONDS_KEY, PREF_TAG_BLACK_LIST_TIME_SERVER_REJECTION_SECONDS_DEFAULT);
    }

    @Override
    public int getTagBlacklistTimeGeneralFailureSeconds() {
        return getPreferenceAsPositiveInteger(mPrefs, 0, PREF_TAG_BLACK_LIST_TIME_GENERAL_FAILURE_KEY, PREF_TAG_BLACK_LIST_TIME_GENERAL_FAILURE_DEFAULT);
    }

    @Override
    public boolean onlyUploadViaProxy() {
        return mPrefs.getBoolean(PREF_PROXY_UPLOAD_ONLY_KEY, PREF_PROXY_UPLOAD_ONLY_DEFAULT);
    }

    @Override
    public long getMaxAppForegroundElapsed() {
        return getPreferenceAsLong(mPrefs, 1000L * 60 * 60 * 24, PREF_MAX_APP_FOREGROUND_ELAPSED_KEY, PREF_MAX_APP_FOREGROUND_ELAPSED_DEFAULT);
    }

    @Override
    public int getGpsFailureMinTripDurationSec() {
        // Stored text is parsed and clamped at 0. The 240 fallback matches the string default.
        return getPreferenceAsPositiveInteger(mPrefs, 240, PREF_GPS_FAILURE_MIN_TRIP_DURATION_SEC_KEY, PREF_GPS_FAILURE_MIN_TRIP_DURATION_SEC_DEFAULT);
    }

    @Override
    public int getGpsFailureCoveragePct() {
        return getPreferenceAsPositiveInteger(mPrefs, 50, PREF_GPS_FAILURE_COVERAGE_PCT_KEY, PREF_GPS_FAILURE_COVERAGE_PCT_DEFAULT);
    }

    //<<<< BEGIN DeviceId-related methods/properties >>>>
    @Override
    public String getDeviceID() {
        // Null only before initDeviceID has run, which the constructor does through reinitialize.
        return mPrefs.getString(DEVICE_ID_KEY, null);
    }

    /**
     * Runs only while no id is stored, so an existing id is kept however it was made. commit
     * writes the new id, and any manifest API key added to the same editor, synchronously before
     * the constructor returns.
     */
    void initDeviceID() {
        String deviceID = mPrefs.getString(DEVICE_ID_KEY, null);

        // set the device id if all is good
        if (deviceID == null) {
            SharedPreferences.Editor edit = mPrefs.edit();
            deviceID = getConstantId("7n}.w<vw!UE4Pqa");
            edit.putString(DEVICE_ID_KEY, deviceID);

            // An API key that is already stored isn't replaced by the manifest value.
            if (! mPrefs.contains(APIKEY_KEY)) {
                setApiKeyFromManifest(edit);
            }

            edit.commit();
            CLog.i(TAG, "created deviceid " + StringUtils.getShortenedString(deviceID));
        }
    }

    /**
     * Seeds the user foreground setting once, using the first option that applies: an already
     * stored server flag, then on API 21+ a memory-class test, otherwise true. Once stored, later
     * runs leave it alone, so the user's later choice sticks.
     */
    private void initServiceForeground() {
        // fetch user's preference, or pick one.
        // we don't use the default because we want to decide by ourselves
        if (!mPrefs.contains(SERVICE_FOREGROUND_USER_SETTING)) {
            boolean serviceForeground = true;

            // user preference was not set ever. let's fetch the old preference
            // or decide based on a heuristic
            if (mPrefs.contains(PREF_SERVICE_FOREGROUND_KEY)) { // try and fetch
                serviceForeground = mPrefs.getBoolean(PREF_SERVICE_FOREGROUND_KEY, PREF_SERVICE_FOREGROUND_DEFAULT);
            } else if (android.os.Build.VERSION.SDK_INT >= 21) {
                // try to see if we can set to true or not
                ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                // getMemoryClass is the per-app heap limit in megabytes. A device at 96 with the
                // default ceiling of 128 gets foreground; one at 256 doesn't.
                int memClass = manager.getMemoryClass();

                int maxMemClass = getPreferenceAsPositiveInteger(mPrefs,
                        128,
                        PREF_SERVICE_FOREGROUND_MEMORY_CLASS_MAX_KEY,
                        PREF_SERVICE_FOREGROUND_MEMORY_CLASS_MAX_DEFAULT);

                serviceForeground = memClass < maxMemClass;
                CLog.i(TAG, "initServiceForeground " + serviceForeground  +" " + memClass + "/" + maxMemClass);
            }

            SharedPreferences.Editor edit = mPrefs.edit();
            edit.putBoolean(SERVICE_FOREGROUND_USER_SETTING, serviceForeground);
            edit.apply();
        }
    }

    @Override
    public boolean hasBackgroundServiceLimits() {
        // True on API 23 and up, the same cutoff this class uses for the keystore.
        return android.os.Build.VERSION.SDK_INT >= 23;
    }


    /**
     * If the manifest has no "com.talvario.api_key" entry, getString returns null, and
     * putString with null removes the key. getApiKey then returns its default and hasApiKey is
     * false.
     */
    private void setApiKeyFromManifest(SharedPreferences.Editor edit){
        // Writes into the caller's editor, which initDeviceID then commits. A missing package is
        // logged and leaves the editor unchanged.
        try {
            ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            String key = bundle.getString("com.talvario.api_key");
            edit.putString(APIKEY_KEY, key);
        } catch (PackageManager.NameNotFoundException e) {
            CLog.e(TAG, "Failed to find " + e);
        }
    }

    //nulls ok
    private void setCmtApiKey(String key, SharedPreferences.Editor edit) {
        // A null key leaves the stored one as is, so a ServiceConfiguration without a key never
        // clears it, and an equal key writes nothing. The caller applies the editor.
        if (key == null) return;

        String oldKey = mPrefs.getString(APIKEY_KEY, null);
        if (! key.equals(oldKey)) {
            edit.putString(APIKEY_KEY, key);

            // hot loaded new apikey
            CLog.i(TAG, "setCmtApiKey: new key " + StringUtils.getShortenedString(key));
        }
    }

    /**
     * Returns a constant id for this device, hashed from the telephony device id, ANDROID_ID
     * or a random UUID together with the package name and the salt.
     *
     * @param salt String used when creating ID. Changing this value will cause a new ID to be generated
     * @return ID for this device
     */
    private String getConstantId(String salt) {
        // Sources are tried in order, each only when the previous one produced nothing: the
        // telephony id when READ_PHONE_STATE is granted, then ANDROID_ID, then a random UUID.
        String pseudoId = "";
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (null != tm
                && PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE)
                && null != tm.getDeviceId()) {
            pseudoId = tm.getDeviceId();
            if (pseudoId!=null && !pseudoId.isEmpty())
                CLog.i(TAG, "generating deviceid with telephony");
        }

        if (pseudoId == null || pseudoId.isEmpty()) {
            ContentResolver resolver = mContext.getContentResolver();
            // fall back to ANDROID_ID
            pseudoId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
            if (pseudoId!=null && !pseudoId.isEmpty())
                CLog.i(TAG, "generating deviceid with ANDROID_ID");
        }

        if (pseudoId == null || pseudoId.isEmpty()) {
            pseudoId = UUID.randomUUID().toString();
            CLog.i(TAG, "generating deviceid randomly");
        }

        // Appending the package name means two apps on one device derive different ids from the
        // same hardware id.
        pseudoId = pseudoId + mContext.getPackageName() + salt;

        try {
            // SHA-1 produces 20 bytes. The two getLong calls read the first 16 bytes into a UUID's
            // high and low halves, and toString renders them as uppercase 8-4-4-4-12 hex groups.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(pseudoId.getBytes());

            //taking first 128-bits
            ByteBuffer buffer = ByteBuffer.wrap(digest.digest());
            long mostSigBits = buffer.getLong();
            long leastSigBits = buffer.getLong();

            pseudoId = (new UUID(mostSigBits, leastSigBits)).toString().toUpperCase(Locale.US);
        } catch (NoSuchAlgorithmException e) {
            // If hashing isn't possible, the id is a random UUID, which initDeviceID still stores
            // only once.
            pseudoId = UUID.randomUUID().toString().toUpperCase(Locale.US);
            CLog.w(TAG, "could not use SHA to generate deviceid");
        } catch (Exception e) {
            CLog.e(TAG, "device id", e);
            pseudoId = UUID.randomUUID().toString().toUpperCase(Locale.US);
        }

        return pseudoId;
    }
    //<<<< END DeviceId-related methods/properties >>>>

    //<<<< BEGIN User Id-related methods/properties >>>>
    @Override
    public long getUserID() {
        // 0 means no public id, and isAuthenticated treats 0 as absent.
        return mPrefs.getLong(PUBLIC_USER_ID_KEY, 0);
    }

    /**
     * Looks up the secret in order: the plain SharedPreferences copy first, then the keystore when
     * it is enabled. A keystore failure, or an encrypted entry that can't be read because the
     * keystore is off, logs the user out through setUserID(null, 0), and the method returns null.
     * Finding nothing anywhere also returns null.
     */
    @Override
    synchronized public String getUserSecret() {
        // try to read secretId from the sp. if found, use this value
        String secretId = mPrefs.getString(INTERNAL_USER_ID_KEY, null);
        if (secretId != null) return secretId;

        if (isKeystoreEnabled()) {
            // keystore would have been set up at object creation
            // try to retrieve the user_id
            try {
                // return keystore value of user ID
                secretId = mKeystore.getUserId();
            } catch (Exception e) {
                CLog.e(TAG, "getUserSecret: failed. Logging out user.", e);
                // setUserID with a null secret short-circuits its first check before calling
                // getUserSecret, so this logout doesn't re-enter this method.
                setUserID(null, 0);
            }
        } else { // no user_id on sp and no keychain support
            if (mPrefs.contains("encrypted_user_id")) {
                // as we are unable to decrypt our user ID, log out user
                CLog.e(TAG, "getUserSecret: keystore not enabled, but only possible user_id is encrypted. Logging out user.");
                setUserID(null, 0);
            }
        }

        return secretId;
    }

    @Override
    synchronized public boolean isAuthenticated() {
        // getUserSecret may log the user out as a side effect, so checking authentication can
        // change stored state.
        return getUserID() != 0 || getUserSecret() != null;
    }

    /**
     * A non-empty secret logs in; a null or empty secret logs out whatever userId is passed.
     * Either way, the fetched config is invalidated first, then CONFIGURATION_CHANGED is broadcast
     * and a new config fetch is scheduled.
     */
    @Override
    synchronized public void setUserID(String userSecret, long userId) {
        // A repeat login with the same public id and secret returns before any side effect.
        if (userId == getUserID() && userSecret != null && userSecret.equals(getUserSecret())) {
            // user was already logged in with this userId
            return;
        }

        // invalidate the config now, and update it after login
        ConfigFetcher.get(mContext).onAuthStateChange();

        boolean isLoggedIn = false;
        boolean usesKeystore = false;
        if (userSecret != null && !userSecret.isEmpty()) {
            // set the stored secret
            if (userId == 0)
                throw new CmtRuntimeException("shortUserId cannot be 0 when setting non-null userId");
            // Example: setUserID("s", 0) throws CmtRuntimeException before anything is written,
            // while setUserID("s", 42) stores both values.
            isLoggedIn = true;
            SharedPreferences.Editor edit = mPrefs.edit();
            if (isKeystoreEnabled()) {
                // use keychain if available
                try {
                    mKeystore.setUserId(userSecret);
                    usesKeystore = true;
                    // a plain copy left by an earlier fallback would be read first
                    edit.remove(INTERNAL_USER_ID_KEY);
                } catch (Exception e) {
                    // On keystore failure the secret is kept in plain prefs instead, and
                    // usesKeystore stays false for the log line.
                    CLog.e(TAG, "setUserID: Failed to store userId in keychain", e);
                    // fall back to Sp
                    edit.putString(INTERNAL_USER_ID_KEY, userSecret);
                }
            } else {
                // don't have keychain support. use Shared Preferences
                edit.putString(INTERNAL_USER_ID_KEY, userSecret);
            }

            // set the public id
            edit.putLong(PUBLIC_USER_ID_KEY, userId);

            edit.apply();
        } else {
            // clear the keys for User tuple
            SharedPreferences.Editor edit = mPrefs.edit();
            // All three user entries go in one apply, so afterwards getUserSecret finds neither a
            // plain nor an encrypted entry.
            edit.remove(INTERNAL_USER_ID_KEY);
            edit.remove(PUBLIC_USER_ID_KEY);
            edit.remove("encrypted_user_id");

            edit.apply();

            // clean up state tied to the user
            BgTripReceiver.bootstrap("Configuration", mContext);
            AnomalyChecker.checkNow(mContext, "deregister");
            BtScanManager.getInstance(mContext).update();
            TagStatusManager.get(mContext).deregisterDevice();
            DriveDb.get(mContext).deregisterDevice();
            StandbyModeManager.get(mContext).deregisterDevice();
            FleetScheduleManager.get(mContext).deregisterDevice();
        }

        CLog.i(TAG, "setUserID " + userId + (usesKeystore ? " keystore" : " SP"));

        // locally broadcasted
        Intent intent = new Intent("com.talvario.action.CONFIGURATION_CHANGED");
        // Sent on both login and logout, after the stores are updated, so receivers read the new
        // identity.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

        // ensure config for driving detection is downloaded for the current user
        ConfigFetchJobService.schedule(mContext);

        // User has logged in. If location permission is already granted, act on it now
        if (isLoggedIn
                && PackageManager.PERMISSION_GRANTED
                == ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                && PackageManager.PERMISSION_GRANTED
                == ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Runs only when both coarse and fine location are already granted; otherwise
            // onLocationPermissionGranted is left to its other callers.
            onLocationPermissionGranted();
        }

    }

    /**
     * Both the API level and the whitelisted PREF_ENABLE_KEYSTORE_KEY must allow keystore use. A
     * server override that turns it off makes getUserSecret treat an encrypted-only secret as
     * unreadable and log the user out.
     */
    @Override
    public boolean isKeystoreEnabled() {
        // KeyStore only used on API level 23 or higher
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && mPrefs.getBoolean(PREF_ENABLE_KEYSTORE_KEY, PREF_ENABLE_KEYSTORE_DEFAULT);
    }
    //<<<< END User Id-related methods/properties >>>>

    @Override
    public void onLocationPermissionGranted() {
        // Refreshes the parts that depend on location access: the BT scan state, an anomaly check
        // tagged gps_permission, and the background trip receiver.
        CLog.i(TAG, "Received ACTION_GPS_PERMISSION_GRANTED");

        BtScanManager.getInstance(mContext).update();
        AnomalyChecker.checkNow(mContext, "gps_permission");

        BgTripReceiver.bootstrap("Configuration", mContext);
    }

    //<<<< BEGIN APIKEY methods/properties >>>>

    @Override
    public boolean hasApiKey() {
        return !getApiKey().equals("");
    }

    @Override
    public String getApiKey() {
        return mPrefs.getString(APIKEY_KEY, V1APIKEY_DEFAULT);
    }

    //<<<< END APIKEY methods/properties >>>>

    //<<<< BEGIN Automatic Location Update methods/properties >>>>

    // automatic location updates are enabled when the post period is not negative
    @Override
    public boolean areAutomaticLocationUpdatesEnabled() {
        // The default "-1" means disabled. "0" or any positive period enables updates, and
        // unparsable text falls back to -1.
        return getAutomaticLocationPostDelayPeriod() >= 0;
    }

    @Override
    public long getAutomaticLocationPostDelayPeriod() {
        return getPreferenceAsLong(mPrefs, -1, PREF_AUTOMATIC_LOCATION_POST_PERIOD_MS_KEY, PREF_AUTOMATIC_LOCATION_POST_PERIOD_MS_DEFAULT);
    }

    //<<<< END Automatic Location Update methods/properties >>>>

    //<<<< BEGIN App (aka Host Application) Version-related methods/properties >>>>

    void initVersion() {
        // If the package lookup fails, the name is "" and the code 0. A stored override takes
        // precedence over the package name, so after setAppVersion("9.9") this stores "9.9". Each
        // value is written only when it differs.
        int versionCode=0;
        String versionName;

        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
        }
        String versionOverride = mPrefs.getString(VERSION_OVERRIDE_KEY, versionName);

        if (!versionOverride.equals(mPrefs.getString(VERSION_KEY, ""))){
            SharedPreferences.Editor edit = mPrefs.edit();
            edit.putString(VERSION_KEY, versionOverride);
            edit.apply();
            CLog.i(TAG, "updated saved app version to "+versionOverride);
        }

        if (versionCode!=mPrefs.getInt(VERSION_CODE_KEY, 0)){
            SharedPreferences.Editor edit = mPrefs.edit();
            edit.putInt(VERSION_CODE_KEY, versionCode);
            edit.apply();
            CLog.i(TAG, "updated saved app version code to "+versionCode);
        }
    }

    @Override
    public void customizeService(ServiceConfiguration sc) {

        // All changes go into one editor that is applied at the end. An invalid endpoint or
        // component throws first, so none of this call's changes are saved.
        SharedPreferences.Editor edit = mPrefs.edit();

        // nulls ok
        setCmtApiKey(sc.getCmtApiKey(), edit);

        // don't write the release mode unless it's changed
        if (!mPrefs.contains(IS_SERVICE_RELEASE_MODE) ||
                mPrefs.getBoolean(IS_SERVICE_RELEASE_MODE, false) != sc.isReleaseMode()) {
            edit.putBoolean(IS_SERVICE_RELEASE_MODE, sc.isReleaseMode());
        }

        StringBuilder msg = new StringBuilder();

        String endpoint = sc.getEndpoint();
        if (endpoint==null || endpoint.isEmpty()){
            throw new CmtRuntimeException("Invalid endpoint: "+endpoint);
        }

        // A changed endpoint triggers a config fetch so settings are loaded from the new server.
        if (!endpoint.equals(mPrefs.getString(SERVER_ENDPOINT_KEY, null))) {
            edit.putString(SERVER_ENDPOINT_KEY, endpoint);
            msg.append("Endpoint=").append(endpoint);
            ConfigFetchJobService.schedule(mContext);
        }

        Set<String> validCountries = sc.getValidCountries();
        if (validCountries == null) {
            if (mPrefs.contains(VALID_COUNTRIES)) {
                msg.append(" [valid_countries=null]");
            }
            // Removed even when absent; the log text is added only if there was something to drop.
            edit.remove(VALID_COUNTRIES);
        } else {
            Set<String> oldCountries = mPrefs.getStringSet(VALID_COUNTRIES, null);
            if (oldCountries == null || !oldCountries.equals(validCountries)) {
                msg.append(" [valid_countries=" + validCountries + "]");
            }
            // Written on every call; only the log text depends on whether the set changed.
            edit.putStringSet(VALID_COUNTRIES, validCountries);
        }

        if (msg.length()>0){
            CLog.i(TAG, "customizeService "+msg.toString());
        }

        // The trip recording service can't be cleared by passing null here; the anomaly receiver
        // can.
        setComponentName(sc.getTripRecordingService(), TRIP_RECORDING_SERVICE, edit);

        setComponentName(sc.getAnomalyReceiver(), ANOMALY_RECEIVER, edit);

        edit.apply();
    }


    /*
    * componentNameKey refers to key prefixes used by SharedPrefs for ComponentNames that are passed by the client.
    * A value of null indicates component has not been specified OR is being unset.
    * Throws CmtRuntimeException if the class or package of componentName cannot be found
    */
    private void setComponentName(ComponentName componentName, String componentNameKey, SharedPreferences.Editor edit) {
        // A non-null component is checked by loading its class by name and looking up its package,
        // throwing CmtRuntimeException on failure. The CLASS and PACKAGE entries are written only
        // where they differ, with one log line if either changed. A null component clears both
        // entries, except for the trip recording service, which returns early and keeps its stored
        // values.
        String componentClassName = null;
        String componentPackageName = null;
        String packageNameOld = mPrefs.getString(componentNameKey + "_PACKAGE", null);
        String classNameOld = mPrefs.getString(componentNameKey + "_CLASS", null);

        if (componentName != null) {
            componentClassName = componentName.getClassName();
            componentPackageName = componentName.getPackageName();
            try {
                //Throws ClassNotFoundException:
                Class.forName(componentClassName);
            } catch (ClassNotFoundException e) {
                throw new CmtRuntimeException("ClassNotFoundException" +e.getMessage());
            }
            //Check if package exists. If not, throw an error:
            Package pkg = Package.getPackage(componentPackageName);
            if (pkg == null) {
                throw new CmtRuntimeException("Package Not Found: "+componentPackageName);
            }
        } else {  // componentName is null
            // The trip recording service is never cleared
            if (TRIP_RECORDING_SERVICE.equals(componentNameKey) && componentName == null) {
                // Null over null only logs at info level, and null over a stored value logs an
                // error. Both return without editing.
                if (classNameOld == null && packageNameOld == null) {
                    //If componentName being set to null and it was already initialized to null, just ignore
                    CLog.i(TAG, "Ignoring "+TRIP_RECORDING_SERVICE+" with null ComponentName");
                } else {
                    CLog.e(TAG, "Refusing to clear "+TRIP_RECORDING_SERVICE + " " + packageNameOld + "/" + classNameOld);
                }
                return;
            }
        }

        // boolean for determining whether log statement should be printed
        boolean valuesChanged = false;
        if (componentClassName != null) {
            if (!componentClassName.equals(classNameOld)) {
                edit.putString(componentNameKey + "_CLASS", componentClassName);
                valuesChanged = true;
            }
        } else if (classNameOld != null){
            // unsetting value. if old value was not null, that means our log statement will change
            edit.remove(componentNameKey + "_CLASS");
            valuesChanged = true;
        }
        if (componentPackageName != null) {
            if (!componentPackageName.equals(packageNameOld)) {
                edit.putString(componentNameKey + "_PACKAGE", componentPackageName);
                valuesChanged = true;
            }
        } else if (packageNameOld != null){
            // unsetting value. if old value was not null, that means our log statement will change
            edit.remove(componentNameKey + "_PACKAGE");
            valuesChanged = true;
        }

        if (valuesChanged) {
            CLog.i(TAG, "setComponentName " + componentNameKey + " -> " +
                    componentPackageName + "/" + componentClassName);
        }
    }

    /**
     * Rebuilds the component from the two stored halves. If either half is missing the result is
     * null, and for the trip recording service that is also logged as an error.
     */
    public ComponentName getComponentName(Context context, String componentNameKey) {
        ComponentName componentName;
        String componentClassName = mPrefs.getString(componentNameKey + "_CLASS", null);
        String componentPackageName = mPrefs.getString(componentNameKey + "_PACKAGE", null);
        if (componentClassName == null || componentPackageName == null)  {
            // return null unless both package and class name have been set
            componentName = null;
            if (TRIP_RECORDING_SERVICE.equals(componentNameKey)) {
                CLog.e(TAG, "getComponentName " + componentNameKey + " returning null. " + componentPackageName + "/" + componentClassName);
            }
        } else {
            componentName = new ComponentName(componentPackageName, componentClassName);
        }
        return componentName;
    }

    @Override
    public List<Short> getTagCompanyIds() {
        // Example: "12,abc,7" yields [12, 7] with a logged failure for "abc". An absent key yields
        // null, and an empty string yields an empty list.
        return getCsvPreferenceAsListOfShorts(mPrefs, PREF_TAG_COMPANY_CSV_KEY);
    }

    @Override
    public String getEndpoint() {
        return mPrefs.getString(SERVER_ENDPOINT_KEY, null);
    }

    @Override
    public String getAppVersion() {
        return mPrefs.getString(VERSION_KEY, null);
    }

    @Override
    public String getSdkVersion() {
        return SDK_VERSION;
    }

    @Override
    public void setAppVersion(String newVersion) {
        // Null clears the override and non-null sets it; the same value, or null when none is
        // stored, does nothing. initVersion runs after apply, which has already updated the
        // in-memory store, so VERSION_KEY reflects the change at once.
        String oldVersionOverride = mPrefs.getString(VERSION_OVERRIDE_KEY, null);

        if (oldVersionOverride != null || newVersion != null) {
            if (oldVersionOverride == null || !oldVersionOverride.equals(newVersion)) {
                SharedPreferences.Editor edit = mPrefs.edit();

                if (newVersion == null) {
                    edit.remove(VERSION_OVERRIDE_KEY);
                    CLog.i(TAG, "setAppVersionName: reverting to default");
                } else {
                    edit.putString(VERSION_OVERRIDE_KEY, newVersion);
                    CLog.i(TAG, "setAppVersionName: override " + newVersion);
                }

                edit.apply();
                initVersion();
            }
        }
    }
    //<<<< END App-related methods/properties >>>>

    @Override
    public boolean isPhoneOnlyLiveTrackingEnabled() {
        return mPrefs.getBoolean(PREF_ENABLE_PHONE_ONLY_LIVE_TRACKING_KEY, PREF_ENABLE_PHONE_ONLY_LIVE_TRACKING_DEFAULT);
    }

    @Override
    public boolean isTagLiveTrackingEnabled() {
        return mPrefs.getBoolean(PREF_ENABLE_POST_TAG_LOCATION_KEY, PREF_ENABLE_POST_TAG_LOCATION_DEFAULT);
    }

    @Override
    public boolean isFleetUser() {
        // isFleetUser is true exactly when the off-duty schedule flag is on.
        return mPrefs.getBoolean(PREF_ENABLE_OFF_DUTY_SCHEDULE_KEY, PREF_ENABLE_OFF_DUTY_SCHEDULE_DEFAULT);
    }

    public boolean getImpactAlertReportTicksMode() {
        // Uses getBooleanPreference, so a non-boolean stored value is logged and the default true
        // is returned instead of throwing.
        return getBooleanPreference(mPrefs, PREF_USE_FILTERENGINE_IMPACT_DATA_KEY, PREF_USE_FILTERENGINE_IMPACT_DATA_DEFAULT);
    }

    public long getImpactAlertLifespan() {
        // Fixed at five minutes (300,000 ms); no preference backs it.
        return 1000L * 60 * 5;
    }

    @Override
    public int getMinBatteryLevelToStartTrip() {
        // The battery level threshold is parsed from text and clamped at 0, with 10 when
        // unparsable.
        return getPreferenceAsPositiveInteger(mPrefs, 10, PREF_DRIVE_DETECTOR_MIN_BATTERY_LEVEL_TO_START_DRIVE_KEY, PREF_DRIVE_DETECTOR_MIN_BATTERY_LEVEL_TO_START_DRIVE_DEFAULT);
    }

    @Override
    public String getProdVersionOrDev() {
        // Outside release mode the AWS token is prefixed: token "dev" and version "4.1" give
        // "dev-4.1". In release mode the result is the bare version, or "" if none was stored.
        String prod = mPrefs.getString(VERSION_KEY, "");
        if (!isReleaseMode()) {
            return mPrefs.getString(PREF_AWS_TOKEN_KEY, PREF_AWS_TOKEN_DEFAULT) + "-" + prod;
        }
        return prod;
    }

    @Override
    public boolean isReleaseMode() {
        // Unset counts as release, so a host that never calls customizeService runs in release
        // mode.
        return mPrefs.getBoolean(IS_SERVICE_RELEASE_MODE, true);
    }

    //gets version code of the host app
    @Override
    public int getVersionCode() {
        return mPrefs.getInt(VERSION_CODE_KEY, 0);
    }

    // this is false by default for apps that do not control
    // the setting of this value
    @Override
    public boolean canShowToasts() {
        return mPrefs.getBoolean(CAN_SHOW_TOASTS, false);
    }

    @Override
    public void enableToasts(boolean canShowToasts) {
        mPrefs.edit().putBoolean(CAN_SHOW_TOASTS, canShowToasts).apply();
    }

    // this is false by default for apps that do not control
    // the setting of this value
    @Override
    public boolean isLogcatVerbose() {
        return mPrefs.getBoolean(VERBOSE_LOGCAT, false);
    }

    // controls whether we should send everything to logcat or not
    @Override
    public void enableVerboseLogcat(boolean verbose) {
        mPrefs.edit().putBoolean(VERBOSE_LOGCAT, verbose).apply();
    }

    /**
     * Each byte is masked to 0..255 and written with Integer.toHexString, which drops leading
     * zeros. {0x0a, 0xff} therefore gives "aff", and the output length varies with the data.
     */
    protected final String convertHexToString(byte[] hex) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < hex.length; i++) {
            int v = hex[i] & 0xff;
            sb.append(Integer.toHexString(v));

        }
        return sb.toString();

    }

    @Override
    public void setOverrideTagUuid(byte[] uuid) {
        // Null with nothing stored does nothing, and null over a stored value removes it so the
        // default applies. Otherwise the bytes are Base64-encoded and written only when the text
        // differs from what is stored.
        String oldValue = mPrefs.getString(TAG_DEFAULT_UUID_KEY, null);

        if (oldValue != null || uuid != null) {
            if (oldValue != null && uuid == null) {
                mPrefs.edit().remove(TAG_DEFAULT_UUID_KEY).apply();
                CLog.i(TAG, "setDefaultTagUuid: changed to default");
                return;
            }

            String encoded = Base64.encodeToString(uuid, Base64.DEFAULT);
            if (!encoded.equals(oldValue)) {
                mPrefs.edit().putString(TAG_DEFAULT_UUID_KEY, encoded).apply();
                CLog.i(TAG, "setDefaultTagUuid "+encoded);
            }
        }
    }

    @Override
    public byte[] getOverrideTagUuid() {
        String encoded = mPrefs.getString(TAG_DEFAULT_UUID_KEY, null);
        if (encoded == null) return null;

        // Decodes with the same DEFAULT flags used for encoding, returning the bytes last passed
        // to setOverrideTagUuid.
        return Base64.decode(encoded, Base64.DEFAULT);
    }

    @Override
    public TagEncryptionMode getTagEncryptionMode() {
        // Matching is exact and case-sensitive, so "Always_Encrypt" maps to NEVER.
        String modeString = mPrefs.getString(PREF_TAG_ENCRYPTION_MODE_KEY, PREF_TAG_ENCRYPTION_MODE_DEFAULT);

        if ("always_encrypt".equals(modeString)) {
            return TagEncryptionMode.ALWAYS;
        }

        if ("optional_encrypt".equals(modeString)) {
            return TagEncryptionMode.OPTIONAL;
        }

        // default to not encrypting if setting is anything but one of the expected values
        return TagEncryptionMode.NEVER;
    }

    @Override
    public String getAwsToken() {
        return mPrefs.getString(PREF_AWS_TOKEN_KEY, PREF_AWS_TOKEN_DEFAULT);
    }

    @Override
    public String getAwsRegion() {
        return mPrefs.getString(PREF_AWS_REGION_KEY, PREF_AWS_REGION_DEFAULT);
    }

    @Override
    public String getResultsBucketName() {
        // e.g. "cmt-prod-mobile-results".
        return "cmt-" + getAwsToken() + "-mobile-results";
    }

    @Override
    public String getUploadsBucketName() {
        // e.g. "cmt-prod-mobile-uploads".
        return "cmt-" + getAwsToken() + "-mobile-uploads";
    }

    @Override
    public String getNotificationQueueName() {
        // Region and token are the only variable parts, so changing either through overrides moves
        // the queue name along with the bucket names.
        return "https://sqs." + getAwsRegion() + ".amazonaws.com/123456789012/in-" + getAwsToken() + "-mobile-uploads";
    }

    @Override
    public String getS3endpoint() {
        // us-east-1 uses the global host. Any other region, including the default us-west-2, gets
        // a host built from "s3-" plus the region name.
        if ("us-east-1".equals(getAwsRegion())) {
            return "s3.amazonaws.com";
        } else {
            return "s3-" + getAwsRegion() + ".amazonaws.com";
        }
    }

    @Override
    public String getLogUploadUrl() {
        return mPrefs.getString(PREF_REMOTE_LOGGING_BASE_URL_KEY, PREF_REMOTE_LOGGING_BASE_URL_DEFAULT);
    }

    @Override
    public long getMaxTickUploadFileSize() {
        // Falls back to 65,536 bytes when the stored text is unparsable.
        return getPreferenceAsLong(mPrefs, 65536L, PREF_JSON_STREAM_MAX_FILE_SIZE_KEY,
                PREF_JSON_STREAM_MAX_FILE_SIZE_DEFAULT);
    }

    @Override
    public long getMaxForceTickUploadAge() {
        return getPreferenceAsLong(mPrefs, 3 * 24 * 60 * 60 * 1000L,
                PREF_JSON_STREAM_MAX_AGE_FORCE_UPLOAD_KEY,
                PREF_JSON_STREAM_MAX_AGE_FORCE_UPLOAD_DEFAULT);
    }

    /**
     * With a null store, the default is returned as given, not clamped. Otherwise the stored text,
     * or stringForm when the key is missing, is parsed; failures keep the default, and negatives
     * become 0. For example, "-3" gives 0, and "2147483648" overflows int, fails to parse and
     * gives the default.
     */
    public static int getPreferenceAsPositiveInteger(SharedPreferences prefs, int defaultValue, String key, String stringForm) {
        int value = defaultValue;
        if (prefs!=null) {
            try {
                value = Integer.parseInt(prefs.getString(key, stringForm));
            } catch (NumberFormatException e) {
                // ok
            }

            return Math.max(0, value);
        }

        return value;
    }


    /*
        Will return null if a value is not found for prefsKey
     */
    public static Short getPreferenceAsShort(SharedPreferences prefs, Short defaultValue, String key, String stringForm) {
        // Returns null when the key is missing and stringForm is null. Text that is not numeric or
        // lies outside -32768..32767 falls back to defaultValue, which may itself be null.
        if (prefs!=null) {
            String fromPrefs = prefs.getString(key, stringForm);

            if (fromPrefs == null) {
                return null;
            }

            Short value = defaultValue;
            try {
                value = Short.parseShort(fromPrefs);
            } catch (NumberFormatException e) {
                // ok
            }

            return value;
        }

        return defaultValue;
    }

    public static long getPreferenceAsLong(SharedPreferences prefs, long defaultValue, String key, String stringForm) {
        long value = defaultValue;
        if (prefs!=null) {
            try {
                // Long.parseLong(null) throws NumberFormatException, so a missing key with a null
                // stringForm also yields defaultValue.
                value = Long.parseLong(prefs.getString(key, stringForm));
            } catch (NumberFormatException e) {
                // ok
            }
        }

        return value;
    }

    public static float getPreferenceAsFloat(SharedPreferences prefs, float defaultValue, String key, String stringForm) {
        float value = defaultValue;
        if (prefs!=null) {
            try {
                // Follows the same pattern as the long parser: "6.7" gives 6.7f and "abc" gives
                // the supplied default.
                value = Float.parseFloat(prefs.getString(key, stringForm));
            } catch (NumberFormatException e) {
                // ok
            }
        }

        return value;
    }

    public static boolean getBooleanPreference(SharedPreferences sp, String key, boolean defaultValue) {
        boolean value = defaultValue;

        if (sp!=null) {
            try {
                // getBoolean throws ClassCastException when the key holds another type, such as
                // the string "true". The catch logs it and the default is returned.
                value = sp.getBoolean(key, defaultValue);
            } catch (Exception e) {
                CLog.e(TAG, "getBooleanPreference", e);
            }
        }

        return value;
    }

    /*
        Will return null if no CSV of shorts is found in the given key
     */
    public static List<Short> getCsvPreferenceAsListOfShorts(SharedPreferences prefs, String key) {
        // A null store or missing key gives null. Otherwise each comma-separated piece is parsed
        // as a short without trimming, and pieces that fail are logged and skipped, so "1, 2"
        // yields [1] because " 2" fails.
        List<Short> values = null;

        if(prefs!=null){
            String value = prefs.getString(key, null);

            if (value == null) {
                return null;
            }

            try{
                String[] pieces = value.split(",");
                values = new ArrayList<>();
                for (int i=0; i<pieces.length; i++){
                    try {
                        values.add(Short.parseShort(pieces[i]));
                    } catch (NumberFormatException e){
                        CLog.e(TAG, "Failed to parse "+pieces[i]);
                    }
                }
            } catch (Exception e){
                // Any other failure while splitting or parsing returns null rather than a partial
                // list.
                CLog.e(TAG, "Failed to parse key="+key+" value="+value);
                return null;
            }
        }

        return values;
    }

    @Override
    public Set<String> getValidCountries() {
        // Null when the host passed no country set, since customizeService then removes the entry.
        return mPrefs.getStringSet(VALID_COUNTRIES, null);
    }

    private void initTrustKitInstance() {
        // The guard lets reinitialize run again without re-initializing TrustKit; the first
        // instance is kept.
        if (mTrustKitInstance == null) {
            mTrustKitInstance = TrustKit.initializeWithNetworkSecurityConfiguration(mContext);
        }
    }

    @Override
    public TrustKit getTrustKitInstance() {
        return mTrustKitInstance;
    }

    // cached flag for logging
    public static boolean enablePhoneTelematicsLogging() {
        // Cached rather than read per call. It is refreshed only at first construction and after
        // each writeConfig, so a direct edit of the key elsewhere isn't seen until then.
        return sEnablePhoneTelematicsLogging;
    }

    public static boolean showPii() {
        return sShowPii;
    }

    /**
     * Called only after the first construction and after writeConfig. customizeService changing
     * the release flag doesn't call it, so sShowPii keeps its old value until one of those runs.
     */
    private static void setPhoneTelematicsLogging(SharedPreferences mPrefs) {
        sEnablePhoneTelematicsLogging = mPrefs.getBoolean(PREF_ENABLE_PHONE_TELEMATICS_LOGGING_KEY, PREF_ENABLE_PHONE_TELEMATICS_LOGGING_DEFAULT);

        // PII is shown only outside release mode
        sShowPii = !mPrefs.getBoolean(IS_SERVICE_RELEASE_MODE, true);
    }
}
