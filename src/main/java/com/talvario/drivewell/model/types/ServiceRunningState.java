package com.talvario.drivewell.model.types;

/**
 * Bus event: whether the recording service is running.
 */
public enum ServiceRunningState {
    RUNNING,
    NOT_RUNNING
}
