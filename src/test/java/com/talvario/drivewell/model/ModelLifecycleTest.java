package com.talvario.drivewell.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.Heartbeat;
import com.talvario.drivewell.stubserver.AppServer;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ModelLifecycleTest {
    final ModelHarness h = new ModelHarness();
    final List<Heartbeat> beats = new ArrayList<>();
    final ModelHarness.AuthEvents auth = new ModelHarness.AuthEvents();

    final Object beatListener = new Object() {
        @Subscribe
        public void on(Heartbeat beat) {
            beats.add(beat);
        }
    };

    @Before
    public void setUp() throws Exception {
        AppServer.start();
        ModelHarness.register(beatListener);
        ModelHarness.register(auth);
    }

    @After
    public void tearDown() throws Exception {
        ModelHarness.unregister(beatListener);
        ModelHarness.unregister(auth);
        h.close();
        AppServer.stop();
    }

    @Test
    public void modelFollowsActivitiesBeatsInForegroundAndLosesAccountWhenServerRefuses() throws Exception {
        h.open();
        final AppModel model = (AppModel) h.model();
        assertTrue("started with the first activity", model.mIsBusRegistered);
        assertTrue(model.isForeground());

        ModelHarness.await("a foreground heartbeat", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !beats.isEmpty();
            }
        });
        assertEquals(Heartbeat.FOREGROUND, beats.get(0));

        h.registerNewUser("lifecycle@example.com");
        AppServer.revoke("lifecycle@example.com");
        model.getAccountManager().pullProfile(Delay.NONE, null);
        ModelHarness.await("the account to be cleared", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !model.isAuthenticated();
            }
        });
        assertTrue(auth.seen.contains(AuthStateChange.DEREGISTERED));

        h.activity.pause();
        // a beat that began in the foreground ends and is delivered first
        shadowOf(model.mHeartbeatThread.getLooper()).idle();
        ModelHarness.idle();
        assertFalse(model.isForeground());
        beats.clear();
        ModelHarness.idleFor(25000);
        assertTrue("no foreground beat in the background", beats.isEmpty());

        h.activity.stop().destroy();
        h.activity = null;
        ModelHarness.idle();
        assertFalse("stopped with the last activity", model.mIsBusRegistered);
    }
}
