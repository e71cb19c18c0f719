package com.talvario.drivewell.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RegistrationFragmentTest {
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
    public void newUserSignsUpThroughTheFormAndTheTermsToTheDashboard() throws Exception {
        host.h.start();
        host.shows(WelcomeFacebookFragment.class);
        host.click(R.id.email);

        host.shows(RegistrationFragment.class);
        host.type(R.id.registerNamePrimaryEditText, "Robin");
        host.type(R.id.registerUsernameEditText, "robin42");
        assertFalse("no e-mail", host.view(R.id.standardButtonLayout).isEnabled());
        host.type(R.id.registerEmailEditText, "robin@@example.com");
        assertFalse("an invalid e-mail", host.view(R.id.standardButtonLayout).isEnabled());
        host.type(R.id.registerEmailEditText, "robin@example.com");
        host.click(R.id.standardButtonLayout);

        host.shows(RegisterTermsFragment.class);
        final WebView terms = host.view(R.id.termsWebView);
        AppHarness.await("the terms", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(terms).getLastLoadData() != null;
            }
        });
        assertTrue(shadowOf(terms).getLastLoadData().data.contains("Terms of use"));
        assertFalse("not agreed yet", host.view(R.id.termsContinueButton).isEnabled());
        host.click(R.id.agreeOnTermsCheckBox);
        host.click(R.id.termsContinueButton);

        host.shows(TabFragment.class);
        assertTrue(host.h.model().isAuthenticated());
        assertEquals("robin@example.com", host.h.model().getAccountManager().getUserEmail());
        assertEquals(1, AppServer.requestCount("register"));
        assertNotNull(host.h.model().getConfiguration().getUserSecret());
    }
}
