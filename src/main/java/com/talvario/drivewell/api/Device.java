package com.talvario.drivewell.api;

import android.os.Build;

/**
 * What the device reports about itself.
 */
public final class Device {

    private Device() {
    }

    /**
     * True on a host that is not a real phone (Robolectric, an emulator), where the native filter
     * engine cannot be loaded.
     */
    public static boolean isFakeEnvironment() {
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        return fingerprint.contains("robolectric")
                || fingerprint.startsWith("generic")
                || fingerprint.startsWith("unknown");
    }
}
