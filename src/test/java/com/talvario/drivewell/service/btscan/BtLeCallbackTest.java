package com.talvario.drivewell.service.btscan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.talvario.drivewell.api.TagConstants;
import com.talvario.drivewell.service.tag.TagScanCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BtLeCallbackTest {

    /** Records what the legacy scan hands on; accepts every device. */
    private static class Found implements TagScanCallback {
        final List<String> found = new ArrayList<>();

        @Override
        public boolean acceptsTag(BluetoothDevice device, byte[] scanRecord, int rssi) {
            return true;
        }

        @Override
        public void onTagFound(BluetoothDevice device, byte[] scanRecord) {
            found.add(device.getAddress());
        }
    }

    /** An advert: flags, then manufacturer data of the given company with iBeacon data for uuid. */
    private static byte[] advert(int company, byte[] uuid) {
        byte[] data = TagConstants.getManufactureData(uuid);
        byte[] record = new byte[3 + 4 + data.length + 2];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (3 + data.length);
        record[4] = (byte) 0xFF;
        record[5] = (byte) company;
        record[6] = (byte) (company >> 8);
        System.arraycopy(data, 0, record, 7, data.length);
        return record;
    }

    private static BluetoothDevice device(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    @Test
    public void onlyAdvertsOfAHandlersUuidReachItAndTheLastOneIsReportedAtStop() {
        Found tags = new Found();
        Found svr = new Found();
        byte[] company7 = TagConstants.getCompanyUuid((short) 7);
        List<BtScanTagHandler> handlers = new ArrayList<>();
        handlers.add(new BtScanTagHandler("tag", tags, Collections.singletonList(company7)));
        handlers.add(new BtScanTagHandler("svr", svr, Collections.singletonList(TagConstants.SVR_UUID)));
        BtLeCallback callback = new BtLeCallback(handlers);

        callback.onLeScan(device("00:11:22:33:44:01"), -60, advert(0x4C, company7));
        callback.onLeScan(device("00:11:22:33:44:02"), -60, advert(0x4C, TagConstants.getCompanyUuid((short) 8)));
        callback.onLeScan(device("00:11:22:33:44:03"), -60, advert(0x59, company7));
        callback.onLeScan(device("00:11:22:33:44:04"), -60, advert(0x4C, company7));
        callback.onLeScan(device("00:11:22:33:44:05"), -60, advert(0x4C, TagConstants.SVR_UUID));
        callback.onScanStopped();

        assertEquals(Collections.singletonList("00:11:22:33:44:04"), tags.found);
        assertEquals(Collections.singletonList("00:11:22:33:44:05"), svr.found);
    }
}
