package com.talvario.drivewell.service.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BtAutoEventTest {
    @Test
    public void fromIntentReadsOnlyABtAutoBroadcastNamingTheDevice() {
        Intent intent = new Intent("com.talvario.action.ACTION_BT_AUTO")
                .putExtra(BtAutoEvent.EXTRA_MAC, "00:11:22:33:44:55").putExtra(BtAutoEvent.EXTRA_CONNECTED, true);
        BtAutoEvent event = BtAutoEvent.fromIntent(intent);
        assertTrue(event.isConnected);
        assertEquals("00:11:22:33:44:55", event.mac);
        assertNull(BtAutoEvent.fromIntent(new Intent("com.talvario.action.ACTION_BT_AUTO")));
        assertNull(BtAutoEvent.fromIntent(new Intent("other").putExtra(BtAutoEvent.EXTRA_MAC, "00:11:22:33:44:55")));
    }
}
