package com.talvario.drivewell.service.events;

import com.talvario.drivewell.api.SimpleLocation;

/**
 * The latest GPS location of a drive; a null location marks the end of the drive.
 */
public class DriveLocationEvent {
    public final String driveId;
    public final SimpleLocation location;

    public DriveLocationEvent(String driveId, SimpleLocation location) {
        this.driveId = driveId;
        this.location = location;
    }

    @Override
    public String toString() {
        return "DriveLocationEvent [driveId=" + driveId + ", location=" + location + "]";
    }
}
