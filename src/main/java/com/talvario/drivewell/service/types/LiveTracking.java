package com.talvario.drivewell.service.types;

/**
 * Body of a live-tracking location post: the current trip (null when none), the location, the tag
 * MAC with its connection counter (absent for the phone driver), and whether a drive is on.
 */
public class LiveTracking {
    private final String tripId;
    private final LiveTrackingLocation location;
    private final String mac;
    private final Integer counter;
    private final boolean inDrive;

    public LiveTracking(String tripId, LiveTrackingLocation location, boolean inDrive) {
        this(tripId, location, null, null, inDrive);
    }

    public LiveTracking(String tripId, LiveTrackingLocation location, String mac, int counter, boolean inDrive) {
        this(tripId, location, mac, Integer.valueOf(counter), inDrive);
    }

    private LiveTracking(String tripId, LiveTrackingLocation location, String mac, Integer counter, boolean inDrive) {
        this.tripId = tripId;
        this.location = location;
        this.mac = mac;
        this.counter = counter;
        this.inDrive = inDrive;
    }

    @Override
    public String toString() {
        return "LiveTracking [tripId=" + tripId + ", mac=" + mac + ", counter=" + counter + ", inDrive=" + inDrive + "]";
    }
}
