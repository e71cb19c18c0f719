package com.talvario.drivewell.model.types;

/**
 * Bus event: the app became authenticated, or the account was deregistered.
 */
public enum AuthStateChange {
    AUTHENTICATED,
    DEREGISTERED
}
