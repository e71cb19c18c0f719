package com.talvario.drivewell.service.stillness;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.anomaly.AnomalyMonitor;
import com.talvario.drivewell.service.btscan.BtScanManager;

/**
 * Whether the phone has lain still. Any sign of use or movement (screen, power, network, location,
 * activity, Bluetooth) marks it not still; the idle job marks it still once no such sign has come
 * for STILL_AFTER_MS. While still, tag scanning rests.
 */
public class StillnessDetector {
    private static final String TAG = "StillnessDetector";
    static final String PREF_IS_STILL = "STILLNESS_IS_STILL";
    static final String PREF_NOT_STILL_MS = "STILLNESS_NOT_STILL_MS";
    /** One hour without a sign of use or movement. */
    static final long STILL_AFTER_MS = 60 * 60 * 1000L;

    private static StillnessDetector sInstance;

    private final Context mContext;

    private StillnessDetector(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized StillnessDetector get(Context context) {
        if (sInstance == null) {
            sInstance = new StillnessDetector(context);
        }
        return sInstance;
    }

    public boolean isStill() {
        return Sp.get(mContext).getBoolean(PREF_IS_STILL, false);
    }

    /**
     * Records a sign of use or movement. With an editor the change is left to the caller's apply.
     */
    public static void setDeviceNotStill(Context context, SharedPreferences.Editor editor, String reason) {
        boolean wasStill = get(context).isStill();
        SharedPreferences.Editor ed = editor != null ? editor : Sp.get(context).edit();
        ed.putBoolean(PREF_IS_STILL, false);
        ed.putLong(PREF_NOT_STILL_MS, System.currentTimeMillis());
        if (editor == null) {
            ed.apply();
        }
        if (wasStill) {
            CLog.i(TAG, "not still: " + reason);
            if (editor == null) {
                BtScanManager.getInstance(context).update();
            }
        }
    }

    /**
     * Marks the phone still when the last sign of use or movement is STILL_AFTER_MS old.
     *
     * @return whether the phone is still
     */
    boolean checkIdle() {
        SharedPreferences prefs = Sp.get(mContext);
        if (prefs.getBoolean(PREF_IS_STILL, false)) {
            return true;
        }
        long last = prefs.getLong(PREF_NOT_STILL_MS, 0);
        long now = System.currentTimeMillis();
        if (last == 0) {
            // no sign recorded yet: count from now
            prefs.edit().putLong(PREF_NOT_STILL_MS, now).apply();
            return false;
        }
        if (now - last < STILL_AFTER_MS) {
            return false;
        }
        CLog.i(TAG, "still, idle for " + (now - last) / 1000 + " s");
        prefs.edit().putBoolean(PREF_IS_STILL, true).apply();
        BtScanManager.getInstance(mContext).update();
        // while still, power and unlock events wake the phone up too
        AnomalyMonitor.getInstance(mContext).start();
        return true;
    }
}
