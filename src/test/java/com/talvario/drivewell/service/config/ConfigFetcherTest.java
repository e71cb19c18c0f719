package com.talvario.drivewell.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.app.TestDwApplication;
import com.talvario.drivewell.service.ServiceHost;
import com.talvario.drivewell.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigFetcherTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestDwApplication.reset();
        app = RuntimeEnvironment.getApplication();
        ServiceHost.configure(app);
        AppServer.start();
    }

    @After
    public void tearDown() {
        AppServer.stop();
    }

    @Test
    public void theServerConfigurationIsAppliedOnceUntilItChanges() {
        final int[] changes = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes[0]++;
            }
        }, new IntentFilter("com.talvario.action.CONFIGURATION_CHANGED"));
        ConfigFetcher fetcher = ConfigFetcher.get(app);
        assertTrue(fetcher.shouldRefresh());

        FetchResult first = fetcher.fetch();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.needsRetry);
        assertEquals(Boolean.TRUE, first.changed);
        assertEquals(1, changes[0]);
        assertFalse(fetcher.shouldRefresh());

        FetchResult second = fetcher.fetch();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, second.changed);
        assertEquals(1, changes[0]);
        assertEquals(2, AppServer.requestCount("get_config"));

        // signing in or out clears the cached copy, so the next fetch applies it again
        fetcher.onAuthStateChange();
        assertEquals(Boolean.TRUE, fetcher.fetch().changed);
    }
}
