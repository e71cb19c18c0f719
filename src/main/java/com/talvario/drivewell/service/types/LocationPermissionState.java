package com.talvario.drivewell.service.types;

/**
 * The location access the device gives the app, as reported in the device settings.
 */
public enum LocationPermissionState {
    ALWAYS, PERMISSION_DENIED, SYSTEM_DISABLED
}
