package com.talvario.drivewell.api;

import com.talvario.drivewell.common.TagEncryptionMode;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Settings that the SDK and the host app read and change.
 */
public interface Configuration {

    String getEndpoint();

    String getApiKey();
    boolean hasApiKey();
    /**
     * The reason is passed along with the new state each time detection is switched on or off.
     */
    void setDriveDetectionActive(boolean active, String reason);

    /**
     * enable or disable the panic button
     *
     * @param enabled whether the panic button is enabled
     */
    void setPanicButtonEnabled(boolean enabled);


    /**
     *
     * @return true if the panic button is enabled for trip recording
     */
    boolean isPanicButtonEnabled();

    long getPanicButtonDelayBeforeSending();


    /**
     * set whether to record bicycle trips
     *
     * @param enabled whether to record bicycle trips
     */
    void setRecordBicycleTrips(boolean enabled);

    /**
     *
     * @return true if bicycle trips will be recorded
     */
    boolean isRecordBicycleTrips();


    boolean isManualRecordEnabled();


    /**
     * Enable or disable developer toasts.
     */
    void enableToasts(boolean enable);

    /**
     * Get whether developer toasts are enabled.
     */
    boolean canShowToasts();

    /**
     * Whether the logcat should be verbose in the appropriate log (dev only).
     */
    void enableVerboseLogcat(boolean enable);

    /**
     *
     * @return true if the logcat should be verbose in the appropriate log (dev only)
     */
    boolean isLogcatVerbose();


    /**
     * @return The App's API endpoint version code.
     */
    int getVersionCode();

    String getProdVersionOrDev();

    /**
     *
     * @return the SDK version
     */
    String getSdkVersion();



    /**
     *
     * @return whether this is a release build
     */
    boolean isReleaseMode();


    boolean isServiceForegroundForced();

    boolean isServiceForeground();

    /**
     * Set the value for the (user) foreground preference inside the shared prefs.
     */
    void setUserPreferenceForServiceForeground(boolean enable);

    boolean isUserPreferenceServiceForeground();

    boolean isUploadOnWifiOnly();

    void setUploadOnWifiOnly(boolean uploadOnWifiOnly);

    TagEncryptionMode getTagEncryptionMode();


    /**
     * Get the primary user id for authentication.
     */
    long getUserID();


    /**
     * Deprecated. The secret is now given together with the ID through setUserID.
     */
    @Deprecated
    String getUserSecret();

    /**
     * The secret comes first, then the ID; both are set in one call.
     */
    void setUserID(String userSecret, long userID);


    boolean isAuthenticated();

    Set<String> getValidCountries();

    /**
     * The UUID is passed as raw bytes; getOverrideTagUuid returns the same form.
     */
    void setOverrideTagUuid(byte[] uuid);

    boolean isDriveDetectionActive();

    byte[] getOverrideTagUuid();

    DriveDetectorType getActiveDriveDetector();

    /**
     * let the user (developer) customize the various sub-step services settings
     */
    void customizeService(ServiceConfiguration serviceConfiguration);

    int getMinBatteryLevelToStartTrip();

    void reinitialize();

    /**
     * Only call this once the Location Permissions from Google are granted by the user
     */
    void onLocationPermissionGranted();

    /**
     * Set the application version used to send the data to the backend.
     */
    void setAppVersion(String appVersion);

    String getAppVersion();

    String getDeviceID();


    /**
     * Set the configuration's default values.
     * @param defaults the default values by key
     * @param persist whether the defaults are persisted
     */
    void setConfigurationDefaults(HashMap<String, Object> defaults, boolean persist);


    /**
     * Company IDs are returned as boxed Short values.
     */
    List<Short> getTagCompanyIds();

}
