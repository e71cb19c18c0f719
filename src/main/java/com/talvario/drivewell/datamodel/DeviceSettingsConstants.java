package com.talvario.drivewell.datamodel;

/**
 * Defaults of the device settings reported to the server.
 */
public final class DeviceSettingsConstants {
    public static final boolean PREF_HAS_GYROSCOPE_DEFAULT = true;

    private DeviceSettingsConstants() {
    }
}
