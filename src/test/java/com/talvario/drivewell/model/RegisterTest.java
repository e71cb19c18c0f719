package com.talvario.drivewell.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvario.drivewell.model.types.AppServerErrorCode;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.types.RegisterAndActivateRequest;
import com.talvario.drivewell.model.types.RegisterResponse;
import com.talvario.drivewell.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    final ModelHarness h = new ModelHarness();

    @Before
    public void setUp() throws Exception {
        AppServer.start();
        h.open();
    }

    @After
    public void tearDown() throws Exception {
        h.close();
        AppServer.stop();
    }

    private RegisterResponse await(final ModelHarness.Recorder<RegisterResponse> cb) throws Exception {
        ModelHarness.await("the registration answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !cb.posted.isEmpty();
            }
        });
        return cb.posted.get(0);
    }

    private void assertAuthenticatedWithTrial(RegisterResponse response, String email) {
        assertTrue(response.isSuccess);
        assertTrue(response.isNewUser);
        assertTrue(h.model().isAuthenticated());
        assertEquals(email, h.model().getAccountManager().getUserEmail());
        int days = h.model().getAccountManager().getDaysRemainingInTrial();
        assertTrue("a trial of the server's 30 days, got " + days, days >= 29 && days <= 30);
    }

    /**
     * Both ways RegisterTermsFragment registers: plain, and register-and-activate with the
     * implicit enrolment code when the app's settings ask for it.
     */
    @Test
    public void newUserGetsAnAccountWithTheServersTrial() throws Exception {
        Profile profile = new Profile();
        profile.email = "new.driver@example.com";
        profile.username = "newdriver";
        ModelHarness.Recorder<RegisterResponse> plain = new ModelHarness.Recorder<>();
        h.model().getAccountManager().register(profile, plain);
        assertAuthenticatedWithTrial(await(plain), profile.email);

        h.logOutLocally();
        ModelHarness.Recorder<RegisterResponse> activated = new ModelHarness.Recorder<>();
        h.model().getAccountManager().pushRegisterAndActivate(new RegisterAndActivateRequest("fleet.driver@example.com",
                "fleetdriver", "IMPLICIT_ENROLLMENT_CODE", null, null, null), activated);
        assertAuthenticatedWithTrial(await(activated), "fleet.driver@example.com");

        ModelHarness.Recorder<RegisterResponse> again = new ModelHarness.Recorder<>();
        h.model().getAccountManager().register(profile, again);
        assertEquals(AppServerErrorCode.ALREADY_REGISTERED, await(again).errorResult.errorCode);
    }
}
