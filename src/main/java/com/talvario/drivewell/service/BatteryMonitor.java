/*
 * Reads the battery, hands plausible readings to FraudReporter and sends a local broadcast saying
 * whether a drive may be recorded; separately keeps a low-battery flag in preferences through Sp.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.common.BatteryReader;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.tuple.BatteryTuple;

/**
 * Reads the battery state, broadcasts whether it is good enough to record a drive,
 * and keeps the "phone battery low" flag in preferences.
 */
public class BatteryMonitor {
    // singleton
    private static BatteryMonitor instance;

    /**
     * Synchronized so that concurrent first calls build only one instance; the context from the
     * first call is kept and later arguments are ignored.
     */
    public static synchronized BatteryMonitor getInstance(Context appContext) {
        if (null==instance) {
            instance = new BatteryMonitor(appContext);
        }
        return instance;
    }

    private final Context appContext;

    private BatteryMonitor(Context appContext) {
        this.appContext = appContext;
    }

    void broadcastBatteryStatus() {
        final BatteryTuple tuple = BatteryReader.read(appContext);

        int level = tuple.level;
        // Levels from 0 to 100 inclusive are acted on; a reading of -1, for example, is only
        // logged, with no report and no broadcast.
        if ((level >= 0) && (level <= 100)) { //ignore bogus readings
            FraudReporter.update(tuple);

            boolean isRecordingActive = BatteryReader.isBatteryOkToRecordDrive(tuple);
            Intent intent = new Intent("action.ACTION_BATTERY_STATUS");
            intent.putExtra("extra.EXTRA_IS_RECORDING_ACTIVE", isRecordingActive);
            // LocalBroadcastManager delivers only to receivers registered in this app's process.
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        } else {
            CLog.w("BatteryMonitor", "ignoring bogus battery changed reading="+tuple);
        }
    }

    public synchronized void setPhoneBatteryLow(boolean isLow) {
        // Writes only on a change, so repeating the same value neither logs nor edits preferences.
        if (isLow!=isPhoneBatteryLow()) {
            CLog.i("BatteryMonitor", "setPhoneBatteryLow isLow="+isLow);
            Sp.get(appContext).edit().putBoolean("IS_PHONE_BATTERY_LOW", isLow).apply();
        }
    }

    public boolean isPhoneBatteryLow() {
        // Reads false until the key is first written.
        return Sp.get(appContext).getBoolean("IS_PHONE_BATTERY_LOW", false);
    }
}
