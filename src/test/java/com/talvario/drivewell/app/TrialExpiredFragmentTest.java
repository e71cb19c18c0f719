package com.talvario.drivewell.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvario.drivewell.api.NonStartReasons;
import com.talvario.drivewell.model.types.AuthPinRequest;
import com.talvario.drivewell.model.types.RequestPinRequest;
import com.talvario.drivewell.service.bgtripdetector.BgTripUtils;
import com.talvario.drivewell.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TrialExpiredFragmentTest {
    static final String EMAIL = "late@example.com";
    final FirstScreensHost host = new FirstScreensHost();

    @Before
    public void setUp() throws Exception {
        AppServer.start();
    }

    @After
    public void tearDown() {
        host.h.close();
        AppServer.stop();
    }

    @Test
    public void afterTheTrialTheUserSeesTheTrialExpiredScreenAndNothingIsRecorded() throws Exception {
        host.h.start();
        host.registerEarlier(EMAIL, null);
        AppServer.endTrial(EMAIL);

        // the user logs in again
        host.h.model().getAccountManager().requestPin(RequestPinRequest.withEmail(EMAIL), null);
        AppHarness.await("the PIN", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !AppServer.mailTo(EMAIL).isEmpty();
            }
        });
        host.h.model().getAccountManager().authenticatePin(
                new AuthPinRequest(FirstScreensHost.pinFromMail(EMAIL)).withEmail(EMAIL), null);

        host.shows(TrialExpiredFragment.class);
        assertTrue(host.h.model().isAuthenticated());
        assertFalse("recording is off", host.h.model().getConfiguration().isDriveDetectionActive());
        assertTrue("a trip would not start", BgTripUtils.getNonStartReasons(host.h.activity)
                .contains(NonStartReasons.USER_AFTER_EXPIRED_DATE));

        // the screen checks the server's profile again, and stays
        final int fetches = AppServer.requestCount("get_profile");
        host.h.pauseAndResume();
        AppHarness.await("the profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppServer.requestCount("get_profile") > fetches;
            }
        });
        AppHarness.idle();
        host.shows(TrialExpiredFragment.class);
    }
}
