package com.talvario.drivewell.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.app.TestDwApplication;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    final ModelHarness h = new ModelHarness();
    int serviceTold;

    final BroadcastReceiver service = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            serviceTold++;
        }
    };

    @Before
    public void setUp() throws Exception {
        AppServer.start();
        h.open();
        h.registerNewUser("leaving@example.com");
        ModelHarness.settle();  // the calls that the login starts (get_profile, ...) end before the user leaves
        LocalBroadcastManager.getInstance(h.app()).registerReceiver(service,
                new IntentFilter("com.talvario.action.SERVICE_DEREGISTER"));
    }

    @After
    public void tearDown() throws Exception {
        h.close();
        AppServer.stop();
    }

    @Test
    public void deregisteringClearsTheAccountAndTellsTheService() throws Exception {
        BusProvider.getInstance().post(AuthStateChange.DEREGISTERED);
        ModelHarness.idle();

        assertFalse(h.model().isAuthenticated());
        assertNull(h.model().getConfiguration().getUserSecret());
        assertNull(h.model().getAccountManager().getUserEmail());
        assertFalse(Sp.get(h.app()).contains("com.talvario.drivewell.PROFILE_JSON"));
        assertEquals(1, serviceTold);
    }

    @Test
    public void aRefusalOfACallSentBeforeTheNextLoginLeavesThatLoginIn() throws Exception {
        BusProvider.getInstance().post(AuthStateChange.DEREGISTERED);
        ModelHarness.idle();
        // a call sent with no user is refused (NOT_AUTHORIZED), and its answer comes after the next login
        h.model().getAccountManager().pullProfile(Delay.NONE, null);
        ModelHarness.idle();
        TestDwApplication.awaitCalls();
        h.model().getConfiguration().setUserID("the-next-login", 7);
        ModelHarness.idle();

        assertTrue(h.model().isAuthenticated());
        assertEquals(1, serviceTold);
    }
}
