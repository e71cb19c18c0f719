package com.talvario.drivewell.service.standby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talvario.drivewell.app.TestDwApplication;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.Clock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StandbyModeManagerTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestDwApplication.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void standbyLastsTheGivenMinutesAndEndsByItself() {
        StandbyModeManager standby = StandbyModeManager.get(app);
        long before = Clock.now();
        standby.setStandbyMinutes(90);

        assertTrue(standby.isInStandby());
        long end = standby.getStandbyEndTime();
        assertTrue(end >= before + 90 * 60000L && end <= Clock.now() + 90 * 60000L);

        // the end time passes
        Sp.get(app).edit().putLong(StandbyModeManager.PREF_STANDBY_END_TIME, Clock.now() - 1).commit();
        assertEquals(0, standby.getStandbyEndTime());
        assertFalse(standby.isInStandby());
        assertFalse(Sp.get(app).contains(StandbyModeManager.PREF_STANDBY_END_TIME));
    }

    @Test
    public void zeroMinutesEndsStandbyAndDeregisterDropsIt() {
        StandbyModeManager standby = StandbyModeManager.get(app);
        standby.setStandbyMinutes(30);
        standby.setStandbyMinutes(0);
        assertFalse(standby.isInStandby());

        standby.setStandbyMinutes(30);
        standby.deregisterDevice();
        assertEquals(0, standby.getStandbyEndTime());
    }
}
