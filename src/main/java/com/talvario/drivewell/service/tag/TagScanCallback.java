package com.talvario.drivewell.service.tag;

import android.bluetooth.BluetoothDevice;

/**
 * Receives the tags a Bluetooth scan sights. acceptsTag picks among the devices seen; onTagFound
 * hands on the one picked.
 */
public interface TagScanCallback {
    boolean acceptsTag(BluetoothDevice device, byte[] scanRecord, int rssi);

    void onTagFound(BluetoothDevice device, byte[] scanRecord);
}
