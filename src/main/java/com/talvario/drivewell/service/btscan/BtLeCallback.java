package com.talvario.drivewell.service.btscan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.talvario.drivewell.api.TagConstants;

import java.util.Arrays;
import java.util.List;

/**
 * Legacy LE scan callback (BtScan4Service). A device whose advert carries the manufacturer data
 * (company 0x4C) of one of a handler's UUIDs goes to that handler; when the scan stops each
 * handler reports the device it kept.
 */
public class BtLeCallback implements BluetoothAdapter.LeScanCallback {
    private static final int AD_TYPE_MANUFACTURER_DATA = 0xFF;

    private final List<BtScanTagHandler> handlers;

    public BtLeCallback(List<BtScanTagHandler> handlers) {
        this.handlers = handlers;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        for (BtScanTagHandler handler : handlers) {
            if (matches(scanRecord, handler.uuids)) {
                handler.onDeviceFound(device, scanRecord, rssi);
            }
        }
    }

    public void onScanStopped() {
        for (BtScanTagHandler handler : handlers) {
            handler.onDeviceLost();
        }
    }

    /**
     * True when an advert structure of the record is Apple-company manufacturer data that starts
     * with TagConstants.getManufactureData(uuid) of one of the UUIDs.
     */
    static boolean matches(byte[] scanRecord, List<byte[]> uuids) {
        int i = 0;
        while (scanRecord != null && i < scanRecord.length) {
            int len = scanRecord[i] & 0xFF;
            if (len == 0 || i + len >= scanRecord.length) {
                break;
            }
            if ((scanRecord[i + 1] & 0xFF) == AD_TYPE_MANUFACTURER_DATA && len >= 3
                    && scanRecord[i + 2] == 0x4C && scanRecord[i + 3] == 0x00) {
                byte[] data = Arrays.copyOfRange(scanRecord, i + 4, i + 1 + len);
                for (byte[] uuid : uuids) {
                    byte[] expected = TagConstants.getManufactureData(uuid);
                    if (data.length >= expected.length && Arrays.equals(Arrays.copyOf(data, expected.length), expected)) {
                        return true;
                    }
                }
            }
            i += len + 1;
        }
        return false;
    }
}
