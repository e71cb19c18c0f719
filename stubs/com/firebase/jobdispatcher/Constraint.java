// Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher, not served by a registry): the
// conditions a job waits for. JobService checks them before it runs a job.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

public final class Constraint {
    public static final int ON_UNMETERED_NETWORK = 1;
    public static final int ON_ANY_NETWORK = 2;
    public static final int DEVICE_CHARGING = 4;

    private Constraint() {
    }

    static boolean areMet(Context context, int[] constraints) {
        if (constraints == null) {
            return true;
        }
        for (int c : constraints) {
            if (c == ON_ANY_NETWORK || c == ON_UNMETERED_NETWORK) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
                if (info == null || !info.isConnected()) {
                    return false;
                }
                if (c == ON_UNMETERED_NETWORK && cm.isActiveNetworkMetered()) {
                    return false;
                }
            } else if (c == DEVICE_CHARGING) {
                Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (battery == null || battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0) {
                    return false;
                }
            }
        }
        return true;
    }
}
