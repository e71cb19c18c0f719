package com.talvario.drivewell.service.standby;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AutoStartReceiver;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.FraudReporter;
import com.talvario.drivewell.service.ServiceNotificationManager;
import com.talvario.drivewell.service.btscan.BtScanManager;
import com.talvario.drivewell.service.tuple.FraudTuple;

/**
 * Standby: the user pauses trip detection for a number of minutes. The end time is kept in
 * preferences, so standby outlives the process; it ends by itself once that time has passed.
 */
public class StandbyModeManager {
    private static final String TAG = "StandbyModeManager";
    static final String PREF_STANDBY_END_TIME = "STANDBY_MODE_END_TIME";

    private static StandbyModeManager sInstance;

    private final Context mContext;

    private StandbyModeManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized StandbyModeManager get(Context context) {
        if (sInstance == null) {
            sInstance = new StandbyModeManager(context);
        }
        return sInstance;
    }

    /**
     * Starts standby for the given minutes from now, or ends it with 0.
     */
    public void setStandbyMinutes(int minutes) {
        boolean wasInStandby = isInStandby();
        synchronized (this) {
            if (minutes > 0) {
                Sp.get(mContext).edit().putLong(PREF_STANDBY_END_TIME, Clock.now() + minutes * 60 * 1000L).apply();
            } else {
                Sp.get(mContext).edit().remove(PREF_STANDBY_END_TIME).apply();
            }
        }
        CLog.i(TAG, "setStandbyMinutes " + minutes);
        // At the end the service is started to ask again, so standby ends at its time
        AlarmManager alarms = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent end = PendingIntent.getBroadcast(mContext, 0, new Intent(mContext, AutoStartReceiver.class)
                .setAction("com.talvario.action.ACTION_NOTIFY_LISTENER"), PendingIntent.FLAG_UPDATE_CURRENT);
        alarms.cancel(end);
        if (minutes > 0) {
            alarms.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + minutes * 60 * 1000L, end);
            ServiceNotificationManager.getInstance(mContext).displayNotification(ServiceNotificationType.STANDBY_MODE, minutes);
        } else {
            ServiceNotificationManager.getInstance(mContext).cancelNotification(ServiceNotificationType.STANDBY_MODE);
        }
        if (wasInStandby != minutes > 0) {
            onChanged(minutes > 0);
        }
    }

    /**
     * @return the end of standby in epoch ms, or 0 when not in standby
     */
    public long getStandbyEndTime() {
        synchronized (this) {
            long end = Sp.get(mContext).getLong(PREF_STANDBY_END_TIME, 0);
            if (end == 0 || end > Clock.now()) {
                return end;
            }
            CLog.i(TAG, "standby ended");
            Sp.get(mContext).edit().remove(PREF_STANDBY_END_TIME).apply();
        }
        ServiceNotificationManager.getInstance(mContext).cancelNotification(ServiceNotificationType.STANDBY_MODE);
        // outside the lock: the scan update asks for the standby state again
        onChanged(false);
        return 0;
    }

    public boolean isInStandby() {
        return getStandbyEndTime() != 0;
    }

    public synchronized void deregisterDevice() {
        Sp.get(mContext).edit().remove(PREF_STANDBY_END_TIME).apply();
    }

    /**
     * The service re-reads its state and the tag scans are re-decided. Called without the lock,
     * since the scan update reads the standby state.
     */
    private void onChanged(boolean inStandby) {
        FraudReporter.report(new FraudTuple(inStandby ? FraudTuple.FraudEvent.STANDBY_ON : FraudTuple.FraudEvent.STANDBY_OFF));
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER"));
        BtScanManager.getInstance(mContext).update();
    }
}
