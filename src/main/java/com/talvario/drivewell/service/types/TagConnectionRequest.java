package com.talvario.drivewell.service.types;

import android.util.Base64;

import com.talvario.drivewell.api.Version;

/**
 * Tells the app server of a tag connection: the tag's status, the connection's timings, and the
 * tag's challenge (Base64; absent when the request is saved for later).
 */
public class TagConnectionRequest {
    public final String tagMacAddress;
    private final Version hardwareVersion;
    private final Version firmwareVersion;
    private final int connectionCount;
    private final int tripCount;
    private final long startOfLastTrip;
    private final int connectionNonce;
    private final String statusBlock;
    private final long connectStartTs;
    private final long connectLatencyMs;
    private final long discoverLatencyMs;
    private final long connInitLatencyMs;
    private final String packetsData;

    public TagConnectionRequest(TagStatus status, byte[] packetsData) {
        tagMacAddress = status.tagMacAddress;
        hardwareVersion = status.getHardwareVersion();
        firmwareVersion = status.getCurrentFirmwareVersion();
        connectionCount = status.getCountConnections();
        tripCount = status.getTripCount();
        startOfLastTrip = status.getStartOfLastTrip();
        connectionNonce = status.connectionNonce;
        statusBlock = status.getStatusBlock();
        connectStartTs = status.getConnectStartMs();
        connectLatencyMs = status.getConnectLatencyMs();
        discoverLatencyMs = status.getDiscoverLatencyMs();
        connInitLatencyMs = status.getConnInitLatencyMs();
        this.packetsData = packetsData == null ? null : Base64.encodeToString(packetsData, Base64.NO_WRAP);
    }
}
