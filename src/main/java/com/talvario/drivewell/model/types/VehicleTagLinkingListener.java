package com.talvario.drivewell.model.types;

/**
 * Follows the linking of a tag to a vehicle: the user confirms the tag found (which may blink or
 * vibrate), then the linking completes or fails.
 */
public interface VehicleTagLinkingListener {
    void onTagLinkingConfirm(String tag, boolean mightBeBlinking, boolean mightBeVibrating);

    void onTagLinkingFailed(long vehicleId, String tag, VehicleTagLinkingError reason);

    void onTagLinkingComplete(long vehicleId, String tag);
}
