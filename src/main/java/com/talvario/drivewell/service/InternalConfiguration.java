package com.talvario.drivewell.service;

import com.datatheorem.android.trustkit.TrustKit;
import com.talvario.drivewell.api.DriveDetectorType;

/**
 * The service's own settings, beyond the app-facing api.Configuration; AppConfiguration holds both.
 */
public interface InternalConfiguration {
    boolean setActiveDriveDetector(DriveDetectorType type);
    boolean isDriveDetectionAllowedByServer();
    boolean isDriveDetectionAllowedByClient();
    boolean isAllowCallStateMonitoring();
    boolean isRawRecordModeEnabled();
    boolean isSvrEnabled();
    boolean isBtAutoEnabled();
    long getTagConnectionDelayResetMillis();
    long getTagConnectionDelayNotOnPolicy();
    long getTagConnectionDelayPrimaryDriver();
    long getTagConnectionDelaySecondaryDriver();
    long getTagConnectionDelayLowBatteryOrNoLocation();
    int getTagBlacklistTimeServerRejectionSeconds();
    int getTagBlacklistTimeGeneralFailureSeconds();
    boolean onlyUploadViaProxy();
    long getMaxAppForegroundElapsed();
    int getGpsFailureMinTripDurationSec();
    int getGpsFailureCoveragePct();
    boolean hasBackgroundServiceLimits();
    boolean isKeystoreEnabled();
    boolean areAutomaticLocationUpdatesEnabled();
    long getAutomaticLocationPostDelayPeriod();
    boolean isPhoneOnlyLiveTrackingEnabled();
    boolean isTagLiveTrackingEnabled();
    boolean isFleetUser();
    String getAwsToken();
    String getAwsRegion();
    String getResultsBucketName();
    String getUploadsBucketName();
    String getNotificationQueueName();
    String getS3endpoint();
    String getLogUploadUrl();
    long getMaxTickUploadFileSize();
    long getMaxForceTickUploadAge();
    TrustKit getTrustKitInstance();
}
