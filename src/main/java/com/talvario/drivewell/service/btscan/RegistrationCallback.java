package com.talvario.drivewell.service.btscan;

/**
 * Outcome of starting or stopping a scan, reported on the main thread.
 */
public interface RegistrationCallback {
    void onSuccess();

    void onFailure(Exception exp);
}
