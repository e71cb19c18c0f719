package com.talvario.drivewell.service.tag;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import com.talvario.drivewell.service.CLog;

import java.util.Arrays;
import java.util.UUID;

/**
 * Checks a firmware image the server offers for a tag. The image must be whole: its CRC-32
 * (OtaFuCrc) must equal the CRC the server sent with it. The tag's over-the-air flashing protocol
 * is not part of this project, so a checked image is reported and not written to the tag;
 * getStatus tells which.
 */
class TagFirmwareUpdater {
    private static final String TAG = "TagFirmwareUpdater";

    private BluetoothGattService service;
    private String status = "not attempted";

    TagFirmwareUpdater(TagSynchronousAccess access) {
    }

    /**
     * @return true when the tag offers its service, false otherwise
     */
    synchronized boolean initialize(BluetoothGatt gatt) {
        service = gatt == null ? null : gatt.getService(UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95"));
        if (service == null) {
            CLog.e(TAG, "Can't find tag service");
            return false;
        }
        return true;
    }

    synchronized void update(byte[] image, byte[] crc, byte[] cmac, BluetoothGatt gatt) {
        if (service == null || image == null || image.length == 0) {
            status = "no image";
        } else {
            OtaFuCrc checksum = new OtaFuCrc();
            checksum.update(image);
            if (crc == null || !Arrays.equals(checksum.getResult(), crc)) {
                status = "image CRC mismatch";
            } else {
                status = "image verified, " + image.length + " bytes; flashing not supported";
            }
        }
        CLog.i(TAG, "update: " + status);
    }

    synchronized String getStatus() {
        return status;
    }
}
