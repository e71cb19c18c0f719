package com.talvario.drivewell.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.UserSummaryResponse;
import com.talvario.drivewell.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OfflineQueueTest {
    final ModelHarness h = new ModelHarness();

    @Before
    public void setUp() throws Exception {
        AppServer.start();
        h.open();
        h.registerNewUser("offline@example.com");
    }

    @After
    public void tearDown() throws Exception {
        h.close();
        AppServer.stop();
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) h.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        h.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ModelHarness.idle();
    }

    @Test
    public void callMadeOfflineIsSentWhenTheNetworkReturns() throws Exception {
        setNetwork(false);
        final int before = AppServer.requestCount("get_user_summary");
        final ModelHarness.Recorder<UserSummaryResponse> cb = new ModelHarness.Recorder<>();
        h.model().getAccountManager().pullUserSummary(Delay.OK, cb);
        ModelHarness.idleFor(1000);

        assertEquals(1, cb.enqueued);
        assertTrue(cb.posted.isEmpty());
        assertEquals(before, AppServer.requestCount("get_user_summary"));

        setNetwork(true);
        ModelHarness.await("the queued call's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !cb.posted.isEmpty();
            }
        });
        assertTrue(cb.posted.get(0).isSuccess);
        assertEquals(before + 1, AppServer.requestCount("get_user_summary"));
    }
}
