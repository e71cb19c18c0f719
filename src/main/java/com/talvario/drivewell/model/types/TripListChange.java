package com.talvario.drivewell.model.types;

/**
 * Bus event: the trip list changed on this device (LOCAL) or on the server (REMOTE).
 */
public enum TripListChange {
    LOCAL,
    REMOTE
}
