package com.talvario.drivewell.model.types;

/**
 * Whether the fleet schedule has the driver off or on duty now.
 */
public enum DriverSchedule {
    OFF_DUTY,
    ON_DUTY
}
