package com.talvario.drivewell.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talvario.drivewell.R;
import com.talvario.drivewell.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    final AppHarness h = new AppHarness();

    @Before
    public void setUp() throws Exception {
        AppServer.start();
    }

    @After
    public void tearDown() {
        h.close();
        AppServer.stop();
    }

    private static RemoteMessage push(String collapseKey, String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(data, collapseKey);
    }

    /**
     * Taps the notification: the intent it starts, resolved as the system resolves it.
     */
    private Intent tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        AppHarness.idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("declared", h.activity.getPackageManager().resolveActivity(started, 0));
        assertEquals(h.activity.getClass().getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void pushesNotifyAndATapOpensTheMainActivityAtTheScreenThePushNames() throws Exception {
        DwApp app = h.start();
        h.registerNewUser("pushed.driver@example.com");
        AppHarness.await("the tabs", () -> h.shown() instanceof TabFragment);

        // the push service is the one the manifest names for the push service's messages
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        Class<?> service = Class.forName(app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        FirebaseMessagingService push = (FirebaseMessagingService) Robolectric
                .buildService(service.asSubclass(Service.class)).create().get();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        push.onMessageReceived(push(null));
        push.onMessageReceived(push("REQUEST_LOCATION", "request_location", "driver"));
        assertEquals("an empty push is dropped, a location request only posts the location",
                0, shadowOf(nm).getAllNotifications().size());

        push.onMessageReceived(push("NEW_RESULTS", "custom_text", "Your trip is scored", "target_view", "TripListFragment"));
        push.onMessageReceived(push(null, "custom_text", "Drive well this weekend"));
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        Notification results = shadowOf(nm).getNotification(45015);
        assertEquals("Your trip is scored", shadowOf(results).getContentText().toString());

        h.controller.newIntent(tap(results));
        AppHarness.idle();
        ViewPager pager = (ViewPager) h.shown().getView().findViewById(R.id.viewpager);
        AppHarness.await("the trips tab", () -> pager.getCurrentItem() == 1);

        Intent message = tap(shadowOf(nm).getNotification(0));
        assertNull(message.getStringExtra("com.talvario.extra.TARGET_VIEW"));
    }
}
