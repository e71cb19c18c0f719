package com.talvario.drivewell.service.tag;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.BatteryManager;

import com.talvario.drivewell.api.TagConstants;
import com.talvario.drivewell.app.TestDwApplication;
import com.talvario.drivewell.common.Sp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TagControllerTest {
    private static final String MAC = "00:11:22:33:44:55";
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestDwApplication.reset();
        app = RuntimeEnvironment.getApplication();
        Sp.get(app);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_PRESENT, true);
        app.sendStickyBroadcast(battery);
    }

    /** An advert with the given flags byte and the generic tag UUID. */
    private static byte[] advert(int flags) {
        byte[] data = TagConstants.getManufactureData(TagConstants.DRIVEWELL_GENERIC_UUID);
        byte[] record = new byte[7 + data.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = (byte) flags;
        record[3] = (byte) (3 + data.length);
        record[4] = (byte) 0xFF;
        record[5] = 0x4C;
        System.arraycopy(data, 0, record, 7, data.length);
        return record;
    }

    /** A scan picks a connectable tag unless it is blacklisted or missing from a whitelist. */
    @Test
    public void acceptsConnectableTagsThatAreAllowed() {
        TagController controller = TagController.getInstance(app);
        TagStatusManager status = TagStatusManager.get(app);
        BluetoothDevice tag = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);

        assertTrue(controller.acceptsTag(tag, advert(0x06), -60));
        assertFalse(controller.acceptsTag(tag, advert(0x04), -60));

        status.setTagWhitelist(new HashSet<>(Collections.singletonList("00:11:22:33:44:66")));
        assertFalse(controller.acceptsTag(tag, advert(0x06), -60));
        status.setTagWhitelist(Collections.<String>emptySet());
        assertTrue(controller.acceptsTag(tag, advert(0x06), -60));

        TagBlacklist.get(app).add(MAC, 60);
        assertFalse(controller.acceptsTag(tag, advert(0x06), -60));
    }
}
