package com.talvario.drivewell.api;

import android.content.ComponentName;

import java.util.Set;

/**
 * The settings that the host app hands to the service (Configuration.customizeService).
 */
public abstract class ServiceConfiguration {

    /**
     * When true, the app-server tasks log raw request and response bodies.
     */
    public static boolean LOG_RAW_HTTP = false;

    public abstract String getEndpoint();

    public abstract String getCmtApiKey();

    public abstract boolean isReleaseMode();

    public abstract ComponentName getTripRecordingService();

    public abstract ComponentName getAnomalyReceiver();

    /**
     * Countries where recording is allowed; null means no restriction.
     */
    public Set<String> getValidCountries() {
        return null;
    }
}
