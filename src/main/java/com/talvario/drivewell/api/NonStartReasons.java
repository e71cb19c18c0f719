/*
 * Lists the distinct reasons why a trip recording may not start.
 */
package com.talvario.drivewell.api;

public enum NonStartReasons {
    AIRPLANE_MODE,
    INVALID_COUNTRY,
    USER_BEFORE_START_RECORDING_DATE,
    USER_AFTER_EXPIRED_DATE,
    REMOTE_KILL_SWITCH,
    USER_DRIVE_DETECTION_INACTIVE,
    FLEET_OFF_DUTY,
    STANDBY,
    BT_DISABLED,
    LOW_BATTERY
}
