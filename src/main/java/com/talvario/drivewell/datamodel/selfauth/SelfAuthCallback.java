package com.talvario.drivewell.datamodel.selfauth;

/**
 * Told on the main thread how a self-authentication ended.
 */
public interface SelfAuthCallback {
    void onSuccess();

    void onFailure(int httpCode);
}
