package com.talvario.drivewell.service.fleet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvario.drivewell.service.CLog;

/**
 * Woken by the alarm at the end of a fleet schedule period; re-reads the schedule, which moves to
 * the next period and sets the next alarm.
 */
public class FleetScheduleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        CLog.i("FleetScheduleReceiver", "onReceive " + intent.getAction());
        FleetScheduleManager.get(context).updateSchedule(context);
    }
}
