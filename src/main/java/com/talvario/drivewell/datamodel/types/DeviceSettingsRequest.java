/*
 * Captures a snapshot of the device's notification and upload preferences, pending trip and log
 * counts, configuration tuples, non-start reasons and location permission state. Every field is
 * final and is set once, when the object is built. Four values are not supplied by the caller: the
 * fixed OS label, Build.MODEL as the nickname, the uptime since boot and the current language from
 * StringUtils. toString renders the snapshot as one line of text.
 */
package com.talvario.drivewell.datamodel.types;

import android.os.Build;
import android.os.SystemClock;

import com.talvario.drivewell.api.NonStartReasons;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.service.tuple.ConfigTuple;
import com.talvario.drivewell.service.tuple.SdkConfigTuple;
import com.talvario.drivewell.service.types.LocationPermissionState;

import java.util.List;

public class DeviceSettingsRequest
{
    final String deviceOs = "ANDROID";
    final String deviceNickname = Build.MODEL;
    final String pushToken;
    final boolean useNotificationsForInvites;
    final boolean useNotificationsForFriendMessages;
    final boolean useNotificationsForNewResults;
    final boolean useNotificationsForBadges;
    final boolean uploadWifiOnly;
    final String locale;
    final String bundleId;
    final long uptime; // milliseconds since boot at the time the request is built
    final int waitingTrips;
    final int waitingLogs;
    final ConfigTuple deviceConfigTuple;
    final List<NonStartReasons> nonStartReasons;
    final LocationPermissionState locationPermissionState;

    final boolean hasGyro;

    final SdkConfigTuple extraInfo;

    /**
     * Parameter order differs from field order: useNotificationsForNewResults comes before the
     * invite, friend-message and badge flags. A caller that passed these adjacent booleans in
     * field order would swap them without any error.
     */
    public DeviceSettingsRequest(String pushToken, boolean useNotificationsForNewResults, boolean useNotificationsForInvites,
                                 boolean useNotificationsForFriendMessages, boolean useNotificationsForBadges,
                                 boolean uploadWifiOnly, boolean hasGyro, String bundleId, int waitingTrips, int waitingLogs,
                                 ConfigTuple deviceConfigTuple, List<NonStartReasons> nonStartReasons, LocationPermissionState locationPermissionState, SdkConfigTuple extraInfo)
    {
        // uptimeMillis counts from boot and stops during deep sleep, so it is not a wall-clock
        // time and it restarts at zero after a reboot.
        this.uptime = SystemClock.uptimeMillis();
        this.pushToken = pushToken;
        this.useNotificationsForNewResults = useNotificationsForNewResults;
        this.useNotificationsForInvites = useNotificationsForInvites;
        this.useNotificationsForFriendMessages = useNotificationsForFriendMessages;
        this.useNotificationsForBadges = useNotificationsForBadges;
        this.uploadWifiOnly = uploadWifiOnly;
        // The language is read when the request is built, so a later change of device language
        // does not show in an existing instance.
        this.locale = StringUtils.getLanguage();
        this.hasGyro = hasGyro;
        this.bundleId = bundleId;
        this.waitingTrips = waitingTrips;
        this.waitingLogs = waitingLogs;
        this.deviceConfigTuple = deviceConfigTuple;
        // The list is kept by reference, so later changes to the caller's list show up in this
        // request.
        this.nonStartReasons = nonStartReasons;
        this.locationPermissionState = locationPermissionState;
        this.extraInfo = extraInfo;
    }

    @Override
    public String toString() {
        // Prints every field except hasGyro and useNotificationsForBadges, and the configuration
        // tuple appears under the label device.
        return "DeviceSettingsRequest [deviceOs=" + deviceOs + ", pushToken=" + pushToken + ", deviceNickname=" + deviceNickname
                + ", useNotificationsForInvites=" + useNotificationsForInvites
                + ", useNotificationsForFriendMessages=" + useNotificationsForFriendMessages
                + ", uploadWifiOnly=" + uploadWifiOnly
                + ", useNotificationsForNewResults=" + useNotificationsForNewResults
                + ", locale=" + locale
                + ", bundleId=" + bundleId
                + ", uptime=" + uptime
                + ", waitingTrips=" + waitingTrips
                + ", waitingLogs=" + waitingLogs
                + ", device=" + deviceConfigTuple
                + ", nonStartReasons=" + nonStartReasons
                + ", locationPermissionState=" + locationPermissionState
                + ", extraInfo=" + extraInfo + "]";
    }
}
