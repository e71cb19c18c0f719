package com.talvario.drivewell.model.types;

/**
 * Bus events of the app model.
 */
public enum AppEvent {
    PUSHED_INITIAL_LOCATION,
    NEW_DRIVE_RESULTS
}
