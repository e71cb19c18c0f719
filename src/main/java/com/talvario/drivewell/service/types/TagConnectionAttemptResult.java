package com.talvario.drivewell.service.types;

/**
 * One attempt to connect to a tag, with its latencies, as recorded in the "tag_connection" list.
 * A successful attempt is recorded when it connects; one that never succeeded is recorded when it
 * is closed.
 */
public class TagConnectionAttemptResult {
    private final String mac;
    private final long ts;
    private boolean success;
    private long connectLatencyMs;
    private long discoverLatencyMs;
    private long connInitLatencyMs;

    public TagConnectionAttemptResult(String mac, long ts) {
        this.mac = mac;
        this.ts = ts;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setConnectLatencyMs(long connectLatencyMs) {
        this.connectLatencyMs = connectLatencyMs;
    }

    public void setDiscoverLatencyMs(long discoverLatencyMs) {
        this.discoverLatencyMs = discoverLatencyMs;
    }

    public void setConnInitLatencyMs(long connInitLatencyMs) {
        this.connInitLatencyMs = connInitLatencyMs;
    }

    /** True unless the attempt succeeded, for a successful one was recorded when it connected. */
    public boolean shouldSendOnAbort() {
        return !success;
    }
}
