package com.talvario.drivewell.service.btscan;

/**
 * What a scan looks for: SVR alert tags or the user's vehicle tags.
 */
public enum BtScanType {
    SVR, TAG
}
