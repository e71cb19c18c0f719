package com.talvario.drivewell.model.types;

import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.api.TripSummary;

import java.util.List;

/**
 * Told of the recording service's changes by the TelematicsServiceManager.
 */
public interface TelematicsServiceListener {
    void onRecordingLevelChanged(RecordingLevel level);

    void onTagStateChange(TagStateChange change);

    void onTripListChanged(List<TripSummary> trips);

    void onBatteryStateChange(BatteryState state);
}
