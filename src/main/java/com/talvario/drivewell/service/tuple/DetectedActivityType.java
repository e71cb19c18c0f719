package com.talvario.drivewell.service.tuple;

/**
 * Activity types of Play Services activity recognition; UNMATCHED is any type this app does not
 * know.
 */
public enum DetectedActivityType {
    IN_VEHICLE, ON_BICYCLE, ON_FOOT, RUNNING, STILL, TILTING, UNKNOWN, WALKING, UNMATCHED
}
