package com.talvario.drivewell.service.btscan;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.bgtripdetector.BgTripReceiver;
import com.talvario.drivewell.service.types.BtAutoEvent;

import java.util.Locale;

/**
 * Follows the car's Bluetooth (BT auto): a car audio or hands-free device connecting or
 * disconnecting over headset/A2DP. It keeps the connected car's address and tells BgTripDetector
 * with ACTION_BT_AUTO (which BgTripDetector passes on locally to the service).
 */
public class BtConnectionHandler {
    private static final String LTAG = "BtConnectionHandler";
    private static BtConnectionHandler instance;

    private final Context context;
    private String macAddress; /* the connected car, null when none */

    private BtConnectionHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized BtConnectionHandler getInstance(Context context) {
        if (instance == null) {
            instance = new BtConnectionHandler(context);
        }
        return instance;
    }

    public synchronized String getMacAddress() {
        return macAddress;
    }

    public void handleConnectionState(int state, BluetoothDevice device) {
        BluetoothClass btClass = device.getBluetoothClass();
        int deviceClass = btClass == null ? 0 : btClass.getDeviceClass();
        if (deviceClass != BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO
                && deviceClass != BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
            return;
        }
        String mac = device.getAddress().toLowerCase(Locale.US);
        boolean connected = state == BluetoothProfile.STATE_CONNECTED;
        synchronized (this) {
            if (connected) {
                macAddress = mac;
            } else if (mac.equals(macAddress)) {
                macAddress = null;
            }
        }
        CLog.i(LTAG, "BT auto " + (connected ? "connected " : "disconnected ") + mac);
        Intent intent = new Intent(BtAutoEvent.ACTION_BT_AUTO)
                .setClass(context, BgTripReceiver.class)
                .putExtra(BtAutoEvent.EXTRA_MAC, mac)
                .putExtra(BtAutoEvent.EXTRA_CONNECTED, connected);
        context.sendBroadcast(intent);
    }
}
