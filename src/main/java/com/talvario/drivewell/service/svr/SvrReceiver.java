package com.talvario.drivewell.service.svr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.service.CLog;

/**
 * Receives an SVR sighting's location updates (ACTION_LOCATION) and its timeout alarm
 * (ACTION_TIMEOUT), both with the extras mac and ts, and ends the SVR.
 */
public class SvrReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        CmtService.init(context, "SvrReceiver", intent);
        String action = intent.getAction();
        if ("com.talvario.svr.action.ACTION_LOCATION".equals(action)
                || "com.talvario.svr.action.ACTION_TIMEOUT".equals(action)) {
            SvrTagHandler.getInstance(context).endSvr(intent);
        } else {
            CLog.w("SvrReceiver", "onReceive unexpected " + action);
        }
    }
}
