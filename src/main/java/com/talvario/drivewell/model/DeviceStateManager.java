package com.talvario.drivewell.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.NetworkStateChange;
import com.talvario.drivewell.service.CLog;

/**
 * Watches the network while the model is started: each change is posted on the bus, and when
 * the network comes back the task scheduler sends what it queued meanwhile.
 */
public class DeviceStateManager extends AbstractManager {
    private static final String TAG = "DeviceStateManager";

    private Boolean mWasConnected;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNetworkChanged();
        }
    };

    DeviceStateManager(Model model) {
        super(model);
    }

    @Override
    void onStart() {
        super.onStart();
        mWasConnected = mModel.isNetworkAvailable();
        mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    void onStop() {
        super.onStop();
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            CLog.w(TAG, "receiver was not registered");
        }
    }

    void onNetworkChanged() {
        boolean connected = mModel.isNetworkAvailable();
        if (mWasConnected != null && mWasConnected == connected) {
            return;
        }
        mWasConnected = connected;
        CLog.i(TAG, "network connected=" + connected);
        BusProvider.getInstance().post(connected ? NetworkStateChange.CONNECTED : NetworkStateChange.DISCONNECTED);
        if (connected) {
            mModel.getTaskScheduler().onNetworkAvailable();
        }
    }
}
