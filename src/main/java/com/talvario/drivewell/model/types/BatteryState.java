/*
 * Two battery levels, OK and LOW, with no thresholds here.
 */
package com.talvario.drivewell.model.types;

public enum BatteryState {
    OK,
    LOW,
}
