package com.talvario.drivewell.service.types;

/**
 * Why the phone-only drive detector ended a drive; its name is the stop trigger.
 */
public enum PhoneOnlyStopReason {
    LOW_BATTERY, NO_LOCATION, AIRPLANE_MODE, TOO_FAST, DISTANCE, USER_ACTIVITY, GPS_SPEED_BURST
}
