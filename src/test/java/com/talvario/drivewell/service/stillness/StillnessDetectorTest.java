package com.talvario.drivewell.service.stillness;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.talvario.drivewell.app.TestDwApplication;
import com.talvario.drivewell.common.Sp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StillnessDetectorTest {
    private Application app;
    private StillnessDetector detector;

    @Before
    public void setUp() throws Exception {
        TestDwApplication.reset();
        app = RuntimeEnvironment.getApplication();
        detector = StillnessDetector.get(app);
    }

    private void lastSignAgo(long ms) {
        Sp.get(app).edit().putLong(StillnessDetector.PREF_NOT_STILL_MS, System.currentTimeMillis() - ms).commit();
    }

    @Test
    public void anHourWithoutUseMakesThePhoneStillAndUseWakesIt() {
        lastSignAgo(10 * 60 * 1000L);
        assertFalse(detector.checkIdle());
        assertFalse(detector.isStill());

        lastSignAgo(StillnessDetector.STILL_AFTER_MS + 1000);
        assertTrue(detector.checkIdle());
        assertTrue(detector.isStill());

        StillnessDetector.setDeviceNotStill(app, null, "user_present");
        assertFalse(detector.isStill());
        assertFalse(detector.checkIdle());
    }

    @Test
    public void aChangeGivenAnEditorWaitsForItsApply() {
        lastSignAgo(StillnessDetector.STILL_AFTER_MS + 1000);
        detector.checkIdle();

        SharedPreferences.Editor editor = Sp.get(app).edit();
        StillnessDetector.setDeviceNotStill(app, editor, "ua");
        assertTrue(detector.isStill());
        editor.apply();
        assertFalse(detector.isStill());
    }
}
