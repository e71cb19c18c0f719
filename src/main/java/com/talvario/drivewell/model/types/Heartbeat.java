package com.talvario.drivewell.model.types;

/**
 * Bus event posted at intervals while the app is in the foreground.
 */
public enum Heartbeat {
    FOREGROUND
}
