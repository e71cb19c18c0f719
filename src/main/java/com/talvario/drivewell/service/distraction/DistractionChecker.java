package com.talvario.drivewell.service.distraction;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/**
 * Reads whether the phone is in use: its screen on, and unlocked.
 */
public class DistractionChecker {

    private static DistractionChecker sInstance;

    private final Context mContext;

    private DistractionChecker(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized DistractionChecker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DistractionChecker(context);
        }
        return sInstance;
    }

    public boolean isScreenOn() {
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            return false;
        }
        return Build.VERSION.SDK_INT >= 20 ? pm.isInteractive() : pm.isScreenOn();
    }

    boolean isUnlocked() {
        KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        return km == null || !km.isKeyguardLocked();
    }
}
