package com.talvario.drivewell.model.types;

/**
 * Bus event: the network came up or went away.
 */
public enum NetworkStateChange {
    CONNECTED,
    DISCONNECTED
}
