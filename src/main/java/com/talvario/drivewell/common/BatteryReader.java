/*
 * Samples the battery state from the sticky system broadcast and decides whether it allows
 * starting a trip, by comparing the charge level against a configured minimum.
 */
package com.talvario.drivewell.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.tuple.BatteryTuple;

/**
 * Reads the battery information from the system.
 */
public class BatteryReader {
    public static BatteryTuple read(final Context context) {
        Boolean batt_saver = null;
        // isPowerSaveMode exists from Lollipop on; on older versions, or when no PowerManager is
        // returned, the saver flag stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                batt_saver = powerManager.isPowerSaveMode();
            }
        }
        // A null receiver only reads the sticky battery broadcast
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        BatteryTuple tuple = BatteryTuple.getBatteryTuple(context, batteryStatus, batt_saver);
        return tuple;
    }

    public static boolean isBatteryOkToRecordDrive(Context context) {
        return isBatteryOkToRecordDrive(read(context));
    }


    /**
     * Test if the battery information suggests we can initiate a trip.
     */
    public static boolean isBatteryOkToRecordDrive(BatteryTuple b) {
        // Missing battery data never blocks a trip. Otherwise a plugged-in phone always passes,
        // and an unplugged one needs a level at or above the configured minimum. With a minimum of
        // 20, level 15 gives false when unplugged and true when plugged in.
        if (b == null) return true;

        AppConfiguration c = AppConfiguration.getConfiguration();
        final int currBattery = b.level;
        final boolean pluggedIn = b.plugged != 0;

        return  (currBattery >= c.getMinBatteryLevelToStartTrip()
                || pluggedIn);
    }
}
