package com.talvario.drivewell.service;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device is rooted, for the anti-fraud stream.
 */
public class JailbreakDetector {

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/system/app/Superuser.apk"
    };

    /**
     * True when the system build is signed with test keys or a su binary (or Superuser app) is
     * installed.
     */
    public static boolean isJailbroken() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
