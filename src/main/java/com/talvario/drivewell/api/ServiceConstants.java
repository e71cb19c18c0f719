/*
 * Holds intent action and extra strings, plus a directory name and two status codes, shared by the
 * components that send and receive them. Sender and receiver must use identical strings, so
 * changing a value breaks any component still using the old one.
 */
package com.talvario.drivewell.api;

/**
 * Intent actions, extras and other constants shared by the service and UI components.
 */

public final class ServiceConstants {

    // actions & extras for app foreground changes
    public static final String ACTION_APP_FOREGROUND = "com.talvario.action.APP_FOREGROUND";
    /**
     * Extra key sent with ACTION_APP_FOREGROUND.
     */
    public static final String EXTRA_APP_FOREGROUND = "com.talvario.extra.APP_FOREGROUND";

    // actions & extras for user-log events
    public static final String EXTRA_LOG_USER_ACTION = "com.talvario.extra.LOG_USER_ACTION";
    public static final String ACTION_LOG_USER_ACTION = "com.talvario.action.LOG_USER_ACTION";

    // actions & extras for local trip list
    public static final String ACTION_LOCAL_TRIP_LIST_CHANGED =
            "com.talvario.action.LOCAL_TRIP_LIST_CHANGED";
    /**
     * Extra key sent with ACTION_LOCAL_TRIP_LIST_CHANGED.
     */
    public static final String EXTRA_LOCAL_TRIP_LIST_IS_VISIBLE =
            "com.talvario.extra.LOCAL_TRIP_LIST_IS_VISIBLE";

    // actions & extras for State Updates
    public static final String ACTION_RECORDING_STATE_CHANGE =
            "com.talvario.action.RECORDING_STATE_CHANGE";
    /**
     * Extra key for the payload of ACTION_RECORDING_STATE_CHANGE.
     */
    public static final String EXTRA_RECORDING_STATE_CHANGE_DATA =
            "com.talvario.extra.RECORDING_STATE_CHANGE_DATA";

    // actions & extras for Recording Schedule changes
    public static final String ACTION_RECORDING_SCHEDULE_CHANGED = "com.talvario.action.ACTION_RECORDING_SCHEDULE_CHANGED";
    /**
     * These extras go with recording schedule changes and tag recordings; their values repeat the
     * "EXTRA_" word inside the string, so receivers must match them exactly.
     */
    public static final String EXTRA_RECORDING_SCHEDULE_IN_STANDBY =  "com.talvario.extra.EXTRA_RECORDING_SCHEDULE_IN_STANDBY";
    public static final String EXTRA_RECORDING_SCHEDULE_END_TS =  "com.talvario.extra.EXTRA_RECORDING_SCHEDULE_END_TS";
    public static final String EXTRA_RECORDING_TAG_MAC_ADDRESS =  "com.talvario.extra.EXTRA_RECORDING_TAG_MAC_ADDRESS";
    public static final String EXTRA_RECORDING_TAG_TRIP_NUMBER =  "com.talvario.extra.EXTRA_RECORDING_TAG_TRIP_NUMBER";

    // actions & extras for service start/stop state

    public static final String ACTION_SERVICE_RUNNING =
            "com.talvario.action.ACTION_SERVICE_RUNNING";
    /**
     * Extra key sent with ACTION_SERVICE_RUNNING.
     */
    public static final String EXTRA_IS_SERVICE_RUNNING =
            "com.talvario.extra.EXTRA_IS_SERVICE_RUNNING";

    // actions & extras for Current drive labeling
    public static final String ACTION_CURRENT_DRIVE_LABELED =
            "com.talvario.action.CURRENT_DRIVE_LABELED";
    /**
     * Extra key sent with ACTION_CURRENT_DRIVE_LABELED.
     */
    public static final String EXTRA_CURRENT_DRIVE_LABEL =
            "com.talvario.extra.CURRENT_DRIVE_LABEL";

    // actions & extras for Warning Notifications
    public static final String ACTION_WARNING_NOTIFICATION =  "com.talvario.action.WARNING_NOTIFICATION";
    /**
     * Separate keys keep the type, the text extra, the int extra and the display flag apart within
     * one warning intent.
     */
    public static final String EXTRA_WARNING_NOTIFICATION_TYPE =  "com.talvario.extra.EXTRA_WARNING_NOTIFICATION_TYPE";
    public static final String EXTRA_WARNING_NOTIFICATION_EXTRA =  "com.talvario.extra.EXTRA_WARNING_NOTIFICATION_EXTRA";
    public static final String EXTRA_WARNING_NOTIFICATION_INT_EXTRA =  "com.talvario.extra.EXTRA_WARNING_NOTIFICATION_INT_EXTRA";
    public static final String EXTRA_WARNING_NOTIFICATION_DISPLAY =  "com.talvario.extra.EXTRA_WARNING_NOTIFICATION_DISPLAY";

    // actions & extras for deregistering services
    public static final String ACTION_SERVICE_DEREGISTER =
            "com.talvario.action.SERVICE_DEREGISTER";

    /**
     * Action with no paired extra in this class.
     */
    public static final String ACTION_CONFIGURATION_CHANGED = "com.talvario.action.CONFIGURATION_CHANGED";

    /**
     * A bare directory name, not a path.
     */
    public static final String PENDING_DRIVES_DIR_NAME = "pending";

    /**
     * The two codes are distinct (-1 and 1), so 0 matches neither.
     */
    public static final int GOOGLE_PLAY_SERVICES_CONNECTION_FAILED = -1;
    public static final int GOOGLE_PLAY_SERVICES_CONNECTION_SUSPENDED = 1;

    /**
     * The value is a market URI rather than an intent action string, despite the ACTION_ prefix.
     */
    public static final String ACTION_OPEN_GOOGLE_PLAY_SERVICES = "market://details?id=com.google.android.gms";

    /**
     * Extra and action for requesting and then confirming GPS permission.
     */
    public static final String EXTRA_REQUEST_GPS_PERMISSION = "com.talvario.extra.REQUEST_GPS_PERMISSION";
    public static final String ACTION_GPS_PERMISSION_GRANTED = "com.talvario.action.ACTION_GPS_PERMISSION_GRANTED";

    /**
     * Unlike the constants above, these lack the com.talvario prefix, so receivers must match
     * the short strings exactly.
     */
    public static final String ACTION_BATTERY_STATUS = "action.ACTION_BATTERY_STATUS";

    public static final String EXTRA_IS_RECORDING_ACTIVE = "extra.EXTRA_IS_RECORDING_ACTIVE";

    /**
     * Like the battery constants, the tag extras and action carry no com.talvario prefix.
     */
    public static final String EXTRA_TAG_CONNECTED_MAC = "extra.TAG_CONNECTED_MAC";
    public static final String EXTRA_TAG_CONNECTED_STATE = "extra.TAG_CONNECTED_STATE";

    public static final String ACTION_TAG_CONNECTED = "action.TAG_CONNECTED";
}
