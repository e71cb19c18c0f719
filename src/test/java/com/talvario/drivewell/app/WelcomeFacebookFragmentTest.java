package com.talvario.drivewell.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.talvario.drivewell.R;
import com.talvario.drivewell.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WelcomeFacebookFragmentTest {
    static final String EMAIL = "fb@example.com";
    static final String TOKEN = "fb-token-of-this-user";
    final FirstScreensHost host = new FirstScreensHost();

    @Before
    public void setUp() throws Exception {
        AppServer.start();
    }

    @After
    public void tearDown() {
        host.h.close();
        LoginManager.setStandInToken(null);
        AccessToken.setCurrentAccessToken(null);
        AppServer.stop();
    }

    @Test
    public void signInWithFacebookLogsTheUserInWithTheFacebookToken() throws Exception {
        host.h.start();
        // the user signed up with Facebook on an earlier install
        host.registerEarlier(EMAIL, TOKEN);
        LoginManager.setStandInToken(new AccessToken(TOKEN, "app-id", "fb-user-1",
                Arrays.asList("public_profile", "user_friends", "email"), null));
        int logins = AppServer.requestCount("login_step2");

        host.shows(WelcomeFacebookFragment.class);
        host.click(R.id.facebook);

        host.shows(TabFragment.class);
        assertTrue(host.h.model().isAuthenticated());
        assertEquals(1, AppServer.requestCount("preregister"));
        assertEquals(logins + 1, AppServer.requestCount("login_step2"));
        assertEquals(EMAIL, host.h.model().getAccountManager().getUserEmail());
    }
}
