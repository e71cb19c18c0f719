package com.talvario.drivewell.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talvario.drivewell.model.types.AppServerErrorCode;
import com.talvario.drivewell.model.types.AuthPinRequest;
import com.talvario.drivewell.model.types.AuthPinResponse;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.types.RequestPinRequest;
import com.talvario.drivewell.model.types.RequestPinResponse;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    static final String EMAIL = "returning@example.com";
    final ModelHarness h = new ModelHarness();
    final ModelHarness.AuthEvents auth = new ModelHarness.AuthEvents();

    @Before
    public void setUp() throws Exception {
        AppServer.start();
        h.open();
        // The user registered earlier (on this or another phone) and is not logged in here.
        h.registerNewUser(EMAIL);
        h.logOutLocally();
        ModelHarness.register(auth);
    }

    @After
    public void tearDown() throws Exception {
        ModelHarness.unregister(auth);
        h.close();
        AppServer.stop();
    }

    private AuthPinResponse login(String pin) throws Exception {
        final ModelHarness.Recorder<AuthPinResponse> cb = new ModelHarness.Recorder<>();
        h.model().getAccountManager().authenticatePin(new AuthPinRequest(pin).withEmail(EMAIL), cb);
        ModelHarness.await("the login answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !cb.posted.isEmpty();
            }
        });
        return cb.posted.get(0);
    }

    @Test
    public void pinFromTheMailLogsInAndAWrongPinIsRefused() throws Exception {
        final ModelHarness.Recorder<RequestPinResponse> pinSent = new ModelHarness.Recorder<>();
        h.model().getAccountManager().requestPin(RequestPinRequest.withEmail(EMAIL), pinSent);
        ModelHarness.await("the PIN request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !pinSent.posted.isEmpty();
            }
        });
        assertTrue(pinSent.posted.get(0).isSuccess);
        List<String> mail = AppServer.mailTo(EMAIL);
        Matcher m = Pattern.compile("\\b(\\d{4})\\b").matcher(mail.get(mail.size() - 1));
        assertTrue("the mail holds a PIN", m.find());
        String pin = m.group(1);

        String wrong = pin.equals("0000") ? "1111" : "0000";
        AuthPinResponse refused = login(wrong);
        assertFalse(refused.isSuccess);
        assertEquals(AppServerErrorCode.WRONG_AUTH_CODE, refused.errorResult.errorCode);
        assertFalse(h.model().isAuthenticated());

        final int profileFetches = AppServer.requestCount("get_profile");
        assertTrue(login(pin).isSuccess);
        assertTrue(h.model().isAuthenticated());
        assertNotNull(AppConfiguration.getConfiguration(h.app()).getUserSecret());
        assertTrue(auth.seen.contains(AuthStateChange.AUTHENTICATED));
        ModelHarness.await("the profile fetch", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppServer.requestCount("get_profile") > profileFetches;
            }
        });
        final Profile[] loaded = new Profile[1];
        h.model().getAccountManager().loadProfile(new com.talvario.drivewell.model.types.Callback<Profile>() {
            @Override
            public void post(Profile profile) {
                loaded[0] = profile;
            }
        });
        ModelHarness.await("the stored profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loaded[0] != null;
            }
        });
        assertEquals(EMAIL, loaded[0].email);
    }
}
