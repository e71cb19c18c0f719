package com.talvario.drivewell.service.types;

/**
 * How the user stands to the vehicle of a tag, which sets the tag connection delay.
 */
public enum VehicleConnectionStatus {
    UNKNOWN_VEHICLE, BEFORE_START_RECORDING_DATE, AFTER_EXPIRATION_DATE, PRIMARY_DRIVER, SECONDARY_DRIVER
}
