package com.talvario.drivewell.service;

import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.tuple.Location;

import java.util.UUID;

/**
 * One drive of the pending_drives table while it is recorded (DriveManager) or after it was
 * interrupted (DriveDb.getInterruptedDrive).
 */
class DriveRecord {
    final String driveId;
    final DriveStartStopMethod startStopMethod;
    final String tagMacAddress;
    final int tagTripNumber;
    int tagConnectionCount;

    long lastUpdateTs;
    long endTs;

    boolean startLocationRecorded;
    Location lastLocation;
    float tripDistance;
    /**
     * Drives other than MANUAL start hidden and are shown once enough GPS speed samples reach the
     * minimum speed; until then an automatic drive is still waiting for its trip.
     */
    boolean hidden;
    final float[] speedSamples;

    /**
     * A new drive, starting now.
     */
    DriveRecord(DriveStartStopMethod method, String tagMacAddress, int tagTripNumber, int tagConnectionCount,
                int minSpeedSamples) {
        this(UUID.randomUUID().toString(), method, tagMacAddress, tagTripNumber, tagConnectionCount,
                Clock.now(), method != DriveStartStopMethod.MANUAL, minSpeedSamples);
    }

    DriveRecord(String driveId, DriveStartStopMethod method, String tagMacAddress, int tagTripNumber,
                int tagConnectionCount, long lastUpdateTs, boolean hidden, int minSpeedSamples) {
        this.driveId = driveId;
        this.startStopMethod = method;
        this.tagMacAddress = tagMacAddress;
        this.tagTripNumber = tagTripNumber;
        this.tagConnectionCount = tagConnectionCount;
        this.lastUpdateTs = lastUpdateTs;
        this.hidden = hidden;
        this.speedSamples = new float[minSpeedSamples];
    }

    /**
     * An unfinished drive may be continued when its last update lies within the restart window
     * (is_restartable_max_minutes, 10 by default), e.g. after the service was killed mid-drive.
     */
    boolean isRestartable() {
        long windowMs = AppConfiguration.getPreferenceAsPositiveInteger(Sp.get(), 10,
                "is_restartable_max_minutes", "10") * 60 * 1000L;
        long age = Clock.now() - lastUpdateTs;
        return endTs == 0L && age >= 0 && age < windowMs;
    }

    @Override
    public String toString() {
        return "DriveRecord{driveId=" + driveId + " method=" + startStopMethod
                + (tagMacAddress != null ? " tag=" + tagMacAddress + "/" + tagTripNumber : "")
                + " lastUpdateTs=" + lastUpdateTs + " endTs=" + endTs + " hidden=" + hidden + "}";
    }
}
