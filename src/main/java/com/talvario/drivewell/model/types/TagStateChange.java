package com.talvario.drivewell.model.types;

/**
 * A vehicle tag connected or disconnected.
 */
public enum TagStateChange {
    CONNECTED,
    DISCONNECTED
}
