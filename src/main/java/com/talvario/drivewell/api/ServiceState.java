package com.talvario.drivewell.api;

/**
 * The state of the recording service, shown by the foreground notification.
 */
public enum ServiceState {
    NO_AUTH,
    WAITING_FOR_TRIP,
    RECORDING,
    IMPACT,
    STANDBY,
    LOW_BATTERY,
    ON_DESTROY
}
