package com.talvario.drivewell.service.tag;

import com.talvario.drivewell.service.tuple.Location;

/**
 * The tag trip being recorded: which tag, its trip number, the connection count within the trip
 * and the last location seen.
 */
public class TagInfo {
    /**
     * One tag trip: the same tag and trip number give the same id.
     */
    public final String id;
    public final String macAddress;
    public final int tripNumber;
    private int connectionNumber;
    private Location lastLocation;

    public TagInfo(int tripCount, int connectionCount, String macAddress) {
        this.tripNumber = tripCount;
        this.connectionNumber = connectionCount;
        this.macAddress = macAddress;
        this.id = macAddress + "-" + tripCount;
    }

    public boolean matches(int tripCount, String macAddress) {
        return tripNumber == tripCount && this.macAddress != null && this.macAddress.equals(macAddress);
    }

    public synchronized void setConnectionCount(int connectionCount) {
        connectionNumber = connectionCount;
    }

    public synchronized int getConnectionNumber() {
        return connectionNumber;
    }

    public synchronized Location getLastLocation() {
        return lastLocation;
    }

    public synchronized void updateLocation(Location location) {
        lastLocation = location;
    }

    @Override
    public String toString() {
        return "TagInfo{mac=" + macAddress + ", trip=" + tripNumber + ", connection=" + getConnectionNumber() + "}";
    }
}
