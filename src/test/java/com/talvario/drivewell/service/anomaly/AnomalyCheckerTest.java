package com.talvario.drivewell.service.anomaly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.app.TestDwApplication;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.ServiceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnomalyCheckerTest {
    private Application app;
    private LocationManager lm;

    @Before
    public void setUp() throws Exception {
        TestDwApplication.reset();
        app = RuntimeEnvironment.getApplication();
        AppConfiguration config = ServiceHost.configure(app);
        config.setUserID("test-user-secret", 7);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        AnomalyChecker.clearState();
    }

    /** The GPS warnings sent to the warning receiver: true to show, false to take away. */
    private List<Boolean> gpsWarnings() {
        List<Boolean> shown = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.talvario.action.WARNING_NOTIFICATION".equals(i.getAction())
                    && ServiceNotificationType.GPS == i.getParcelableExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_TYPE")) {
                shown.add(i.getBooleanExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_DISPLAY", false));
            }
        }
        return shown;
    }

    @Test
    public void gpsOffShowsTheWarningOnceAndGpsOnTakesItAway() {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AnomalyChecker.checkNow(app, "test");
        List<Boolean> shown = gpsWarnings();
        assertEquals(Boolean.TRUE, shown.get(shown.size() - 1));

        int count = shown.size();
        AnomalyChecker.checkNow(app, "again");
        assertEquals(count, gpsWarnings().size());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AnomalyChecker.checkNow(app, "gps on");
        shown = gpsWarnings();
        assertEquals(count + 1, shown.size());
        assertFalse(shown.get(shown.size() - 1));
    }

    @Test
    public void clearStateShowsAStandingWarningAgain() {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AnomalyChecker.checkNow(app, "test");
        int count = gpsWarnings().size();

        AnomalyChecker.clearState();
        AnomalyChecker.checkNow(app, "start_stop");
        List<Boolean> shown = gpsWarnings();
        assertTrue(shown.size() > count);
        assertEquals(Boolean.TRUE, shown.get(shown.size() - 1));
    }
}
