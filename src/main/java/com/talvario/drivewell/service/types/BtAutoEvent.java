package com.talvario.drivewell.service.types;

import android.content.Intent;

/**
 * A car Bluetooth (BT auto) connection or disconnection, as broadcast with ACTION_BT_AUTO and the
 * extras EXTRA_MAC and EXTRA_CONNECTED.
 */
public class BtAutoEvent {
    public static final String ACTION_BT_AUTO = "com.talvario.action.ACTION_BT_AUTO";
    public static final String EXTRA_MAC = "com.talvario.extra.BT_AUTO_MAC";
    public static final String EXTRA_CONNECTED = "com.talvario.extra.BT_AUTO_CONNECTED";

    public final boolean isConnected;
    public final String mac;

    public BtAutoEvent(boolean isConnected, String mac) {
        this.isConnected = isConnected;
        this.mac = mac;
    }

    /**
     * Null unless the intent is an ACTION_BT_AUTO broadcast that names the device.
     */
    public static BtAutoEvent fromIntent(Intent intent) {
        if (intent == null || !ACTION_BT_AUTO.equals(intent.getAction()) || intent.getStringExtra(EXTRA_MAC) == null) {
            return null;
        }
        return new BtAutoEvent(intent.getBooleanExtra(EXTRA_CONNECTED, false), intent.getStringExtra(EXTRA_MAC));
    }

    @Override
    public String toString() {
        return "BtAutoEvent [isConnected=" + isConnected + ", mac=" + mac + "]";
    }
}
