package com.talvario.drivewell.service.config;

/**
 * Outcome of a configuration fetch: whether it should be tried again, and whether the
 * configuration changed (null when nothing was received).
 */
public class FetchResult {
    public final boolean needsRetry;
    public final Boolean changed;

    public FetchResult(boolean needsRetry, Boolean changed) {
        this.needsRetry = needsRetry;
        this.changed = changed;
    }

    @Override
    public String toString() {
        return "FetchResult [needsRetry=" + needsRetry + ", changed=" + changed + "]";
    }
}
