package com.talvario.drivewell.api;

/**
 * What is known about one vehicle tag (one row of the tag table).
 */
public class TagSummary {
    public final String mac;
    public final boolean isConnected;
    public final Version hardwareVersion;
    public final Version firmwareVersion;
    public final int battery;
    public final long lastConnectionTs;
    public final int tripCount;
    public final int tagConnectionCount;
    public final int phoneConnectionCount;
    public final String company;

    public TagSummary(String mac, boolean isConnected, Version hardwareVersion, Version firmwareVersion,
                      int battery, long lastConnectionTs, int tripCount, int tagConnectionCount,
                      int phoneConnectionCount, String company) {
        this.mac = mac;
        this.isConnected = isConnected;
        this.hardwareVersion = hardwareVersion;
        this.firmwareVersion = firmwareVersion;
        this.battery = battery;
        this.lastConnectionTs = lastConnectionTs;
        this.tripCount = tripCount;
        this.tagConnectionCount = tagConnectionCount;
        this.phoneConnectionCount = phoneConnectionCount;
        this.company = company;
    }

    @Override
    public String toString() {
        return "TagSummary [mac=" + mac + ", isConnected=" + isConnected + ", hw=" + hardwareVersion
                + ", fw=" + firmwareVersion + ", battery=" + battery + ", lastConnectionTs=" + lastConnectionTs
                + ", tripCount=" + tripCount + ", tagConnectionCount=" + tagConnectionCount
                + ", phoneConnectionCount=" + phoneConnectionCount + ", company=" + company + "]";
    }
}
