package com.talvario.drivewell.service.panic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.app.DwService;
import com.talvario.drivewell.app.TestDwApplication;
import com.talvario.drivewell.common.PanicAlert;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.ServiceHost;
import com.talvario.drivewell.service.TelematicsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PanicManagerTest {
    private Application app;
    private Handler handler;
    private PanicManager panic;

    @Before
    public void setUp() throws Exception {
        TestDwApplication.reset();
        app = RuntimeEnvironment.getApplication();
        AppConfiguration config = ServiceHost.configure(app);
        config.setPanicButtonEnabled(true);
        handler = new Handler(Looper.getMainLooper());
        panic = new PanicManager(Robolectric.buildService(DwService.class).get(), handler);
    }

    private void pressScreen(int times, long apartMs) {
        for (int i = 0; i < times; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(apartMs));
            panic.onScreenStateChanged();
        }
    }

    /** The variant of the last panic notification sent to the warning receiver, or null. */
    private Integer lastPanicNotification() {
        Integer variant = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (ServiceNotificationType.PANIC_BUTTON == i.getParcelableExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_TYPE")
                    && i.getBooleanExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_DISPLAY", false)) {
                variant = i.getIntExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_INT_EXTRA", -1);
            }
        }
        return variant;
    }

    @Test
    public void fiveQuickScreenChangesPressTheButton() {
        pressScreen(4, 300);
        assertFalse(handler.hasMessages(9005));
        pressScreen(1, 300);
        assertTrue(handler.hasMessages(9005));
    }

    @Test
    public void changesTooCloseOrTooFarApartAreNoPress() {
        // closer than 100 ms they are one change
        pressScreen(6, 20);
        assertFalse(handler.hasMessages(9005));
        // 3 s apart, only three fall within the 8 s window
        pressScreen(6, 3000);
        assertFalse(handler.hasMessages(9005));
    }

    @Test
    public void aPanicInADriveWarnsThenSendsUnlessCancelled() throws Exception {
        Field method = TelematicsManager.class.getDeclaredField("_sStartStopMethod");
        method.setAccessible(true);
        method.set(null, DriveStartStopMethod.MANUAL);

        panic.onStartPanicButton();
        assertEquals(Integer.valueOf(PanicAlert.START_DELAYED), lastPanicNotification());
        assertTrue(handler.hasMessages(9009));

        panic.cancelPanic();
        assertFalse(handler.hasMessages(9009));

        panic.onStartPanicButton();
        panic.startPanic(null);
        assertEquals(Integer.valueOf(PanicAlert.SEND_OK), lastPanicNotification());
        assertTrue(handler.hasMessages(9006));
    }

    @Test
    public void outsideADriveTheButtonOnlyShowsItWorks() {
        panic.onStartPanicButton();
        assertEquals(Integer.valueOf(PanicAlert.TEST_ACTIVATE), lastPanicNotification());
        assertFalse(handler.hasMessages(9009));
    }
}
