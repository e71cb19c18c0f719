package com.talvario.drivewell.service.btscan;

import android.bluetooth.BluetoothDevice;

import com.talvario.drivewell.service.tag.TagScanCallback;

import java.util.List;

/**
 * Keeps the last device accepted during one scan and hands it to the tag handler when the scan
 * ends.
 */
public class BtScanTagHandler {
    final List<byte[]> uuids;
    final TagScanCallback tagHandler;
    final String handlerName;
    final public String logName = "BtScanTagHandlerUuids";

    // Last device accepted by the handler, and its data
    BluetoothDevice device;
    byte[] data;

    BtScanTagHandler(String handlerName, TagScanCallback tagHandler, List<byte[]> uuids) {
        this.handlerName = handlerName;
        this.tagHandler = tagHandler;
        this.uuids = uuids;
    }

    /******
     * Notify the handler that this device was found, with this data
     */
    void onDeviceFound(BluetoothDevice device, byte[] data, int rssi) {
        // Only accepted devices are kept. A later accepted device replaces the earlier one, so
        // only the last one is reported.
        if (tagHandler.acceptsTag(device, data, rssi)) {
            this.device = device;
            this.data = data;
        }
    }

    /*****
     * Notify the handler that we just lost a device.
     */
    void onDeviceLost() {
        // Nothing is reported when no device was accepted. The fields are cleared afterwards, so a
        // second call does not report the same device again.
        if (device != null) {
            // Pass on to the tag handler
            tagHandler.onTagFound(device, data);

            // Clear the device and start again
            device = null;
            data = null;
        }
    }

    @Override
    public String toString() {
        return "[" + handlerName + "," + tagHandler + "]";
    }
}
