package com.talvario.drivewell.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;

import com.talvario.drivewell.api.CmtService;

/**
 * Starts the recording service (the TRIP_RECORDING_SERVICE that the app names): on boot, at the
 * end of a fleet standby period, and with the panic actions of the panic notification, which the
 * service then handles as a start command.
 */
public class AutoStartReceiver extends BroadcastReceiver {
    private static final String TAG = "AutoStartReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        CmtService.init(context, TAG, intent);
        CLog.i(TAG, "onReceive " + intent.getAction());
        launchService(context, intent);
    }

    /**
     * Starts the service, handing it the intent (may be null) as its start command. The service
     * goes into the foreground as it starts, so it is started as a foreground service from API 26.
     */
    public static void launchService(@NonNull Context context, Intent intent) {
        ComponentName service = AppConfiguration.getConfiguration(context)
                .getComponentName(context, AppConfiguration.TRIP_RECORDING_SERVICE);
        if (service == null) {
            CLog.e(TAG, "launchService: no trip recording service");
            return;
        }
        Intent start = intent != null ? new Intent(intent) : new Intent();
        start.setComponent(service);
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(start);
        } else {
            context.startService(start);
        }
    }
}
