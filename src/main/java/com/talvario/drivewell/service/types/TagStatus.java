package com.talvario.drivewell.service.types;

import android.util.Base64;

import com.talvario.drivewell.api.Version;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;

/**
 * What a tag connection knows of the tag: its status block, read from the tag's OBJECT_USAGE_COUNTS
 * object, and the app server's last answer for it. The status block (at least 72 bytes,
 * little-endian) holds:
 * <pre>
 *  0  6 bytes  MAC address, most significant byte first
 *  6  4 shorts hardware version: major, minor, beta, app id
 * 14  4 shorts current firmware version: major, minor, beta, app id
 * 22  int      connections made by the tag
 * 26  int      trips recorded by the tag
 * 30  int      trip-log offset where the last trip starts, -1 when there is none
 * </pre>
 * nextByteIndex is the trip-log offset to pull from next: the server's when it gave one, else the
 * start of the last trip.
 */
public class TagStatus {
    /** Stream of the tag's trip log. */
    public static final byte STREAM_TRIP_LOG = 1;
    /** Object holding the tag's status block. */
    public static final byte OBJECT_USAGE_COUNTS = 2;

    static final int STATUS_BLOCK_MIN_LENGTH = 72;

    public final String tagMacAddress;
    public long nextByteIndex = -1;
    public int connectionNonce;

    private String statusBlock;
    private Version hardwareVersion;
    private Version currentFirmwareVersion;
    private int countConnections;
    private int tripCount;
    private long startOfLastTrip = -1;
    private long connectStartMs;
    private long connectLatencyMs;
    private long discoverLatencyMs;
    private long connInitLatencyMs;
    private TagConnectionResponse serverResponse;

    public TagStatus(String tagMacAddress) {
        this.tagMacAddress = tagMacAddress;
    }

    /**
     * The MAC at the head of a status block ("aa:bb:cc:dd:ee:ff", lower-cased as the tag code keeps
     * addresses), or null for a short one.
     */
    public static String parseMac(byte[] statusBlock) {
        if (statusBlock == null || statusBlock.length < 6) {
            return null;
        }
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (i > 0) {
                mac.append(':');
            }
            mac.append(String.format(Locale.US, "%02x", statusBlock[i] & 0xff));
        }
        return mac.toString();
    }

    /**
     * Reads the status block carried by the chunk and keeps the connection's timings.
     */
    public void updateStats(LogChunk chunk, long connectStartMs, long connectLatencyMs, long discoverLatencyMs,
                            long connInitLatencyMs) {
        byte[] data = chunk.getData();
        this.connectStartMs = connectStartMs;
        this.connectLatencyMs = connectLatencyMs;
        this.discoverLatencyMs = discoverLatencyMs;
        this.connInitLatencyMs = connInitLatencyMs;
        this.connectionNonce = chunk.connectionNonce;
        if (data.length < STATUS_BLOCK_MIN_LENGTH) {
            return;
        }
        statusBlock = Base64.encodeToString(data, Base64.NO_WRAP);
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        b.position(6);
        hardwareVersion = new Version(b.getShort(), b.getShort(), b.getShort(), b.getShort());
        currentFirmwareVersion = new Version(b.getShort(), b.getShort(), b.getShort(), b.getShort());
        countConnections = b.getInt();
        tripCount = b.getInt();
        startOfLastTrip = b.getInt();
        if (nextByteIndex < 0 && startOfLastTrip >= 0) {
            nextByteIndex = startOfLastTrip;
        }
    }

    /** Takes the server's answer; null keeps the one held. */
    public void setServerResponse(TagConnectionResponse response) {
        if (response == null) {
            return;
        }
        serverResponse = response;
        if (response.nextByteIndex != null) {
            nextByteIndex = response.nextByteIndex;
        }
    }

    public Version getHardwareVersion() {
        return hardwareVersion;
    }

    public Version getCurrentFirmwareVersion() {
        return currentFirmwareVersion;
    }

    public int getCountConnections() {
        return countConnections;
    }

    public int getTripCount() {
        return tripCount;
    }

    public long getStartOfLastTrip() {
        return startOfLastTrip;
    }

    public String getStatusBlock() {
        return statusBlock;
    }

    public long getConnectStartMs() {
        return connectStartMs;
    }

    public long getConnectLatencyMs() {
        return connectLatencyMs;
    }

    public long getDiscoverLatencyMs() {
        return discoverLatencyMs;
    }

    public long getConnInitLatencyMs() {
        return connInitLatencyMs;
    }

    public List<TagInstruction> getInstructions() {
        return serverResponse == null ? null : serverResponse.instructions;
    }

    public TagSessionKey getSessionKey() {
        return serverResponse == null || serverResponse.sessionKey == null ? null
                : new TagSessionKey(serverResponse.sessionKey, serverResponse.sessionKeyHash);
    }

    /**
     * True when the server offers a firmware image of another version than the tag runs.
     */
    public boolean firmwareUpdateReady() {
        if (serverResponse == null || serverResponse.firmware == null || serverResponse.firmware.image == null
                || serverResponse.firmware.version == null || currentFirmwareVersion == null) {
            return false;
        }
        Version want = serverResponse.firmware.version;
        return want.major != currentFirmwareVersion.major || want.minor != currentFirmwareVersion.minor
                || want.beta != currentFirmwareVersion.beta;
    }

    public byte[] getFirmwareImage() {
        return decode(serverResponse.firmware.image);
    }

    public byte[] getCRC() {
        return decode(serverResponse.firmware.crc);
    }

    public byte[] getCmac() {
        return decode(serverResponse.firmware.cmac);
    }

    public Version getDesiredFirmwareVersion() {
        return serverResponse == null || serverResponse.firmware == null ? null : serverResponse.firmware.version;
    }

    /** The server's list, which the caller may shorten as chunks are pulled; null when it gave none. */
    public List<TagConnectionResponse.LogChunkDesc> getMissingLogChunks() {
        return serverResponse == null ? null : serverResponse.missingLogChunks;
    }

    public int getLpwanDeviceType() {
        return serverResponse == null ? 0 : serverResponse.lpwanDeviceType;
    }

    private static byte[] decode(String b64) {
        return b64 == null ? null : Base64.decode(b64, Base64.DEFAULT);
    }

    @Override
    public String toString() {
        return "TagStatus [mac=" + tagMacAddress + ", hw=" + hardwareVersion + ", fw=" + currentFirmwareVersion
                + ", connections=" + countConnections + ", trips=" + tripCount + ", startOfLastTrip=" + startOfLastTrip
                + ", nextByteIndex=" + nextByteIndex + "]";
    }
}
