package com.talvario.drivewell.service.btscan;

/**
 * What a scan looks for: SVR alert tags, the user's vehicle tags, or a tag to link to a vehicle.
 */
public enum BtScanType {
    SVR, TAG, LINK
}
