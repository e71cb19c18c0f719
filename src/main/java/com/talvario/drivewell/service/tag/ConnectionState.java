package com.talvario.drivewell.service.tag;

/**
 * The phases of one tag connection, in order.
 */
public enum ConnectionState {
    CONNECTING, DISCOVERING, INITIALIZING, CONNECTED, DISCONNECTING, DISCONNECTED
}
