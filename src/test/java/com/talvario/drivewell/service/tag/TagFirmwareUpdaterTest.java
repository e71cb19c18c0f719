package com.talvario.drivewell.service.tag;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TagFirmwareUpdaterTest {
    /** An image whose CRC-32 isn't the one sent with it is reported as such. */
    @Test
    public void anImageWithAnotherCrcIsReportedAsAMismatch() {
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:00:00:71"));
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).addDiscoverableService(new BluetoothGattService(
                UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        gatt.discoverServices();
        TagFirmwareUpdater updater = new TagFirmwareUpdater(null);
        assertTrue(updater.initialize(gatt));
        // the CRC of "123456789" is 26 39 F4 CB
        updater.update("123456789".getBytes(StandardCharsets.US_ASCII), new byte[]{0x26, 0x39, (byte) 0xF4, (byte) 0xCA}, null, gatt);
        assertEquals("image CRC mismatch", updater.getStatus());
    }
}
