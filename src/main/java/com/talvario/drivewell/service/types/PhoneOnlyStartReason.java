/*
 * Lists the named reasons for a phone-only start; it has no behavior.
 */
package com.talvario.drivewell.service.types;

public enum PhoneOnlyStartReason {
    NETLOC,
    GPS_SPEED,
    USER_ACTIVITY,
    MOCK,
    TEST,
    BG_TRIP;
}
