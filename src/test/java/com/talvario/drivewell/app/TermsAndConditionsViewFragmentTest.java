package com.talvario.drivewell.app;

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
public class TermsAndConditionsViewFragmentTest {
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
    public void helpShowsTheTermsOfTheUsersAccount() throws Exception {
        host.h.start();
        host.register("reader@example.com", null);
        host.shows(TabFragment.class);
        AppHarness.await("the marketing materials", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.h.model().getMarketing().resolve("TERMS_TRIAL") != null;
            }
        });

        // from the More tab's list
        host.h.activity.showFragment("HelpFragment");
        host.shows(HelpFragment.class);
        host.click(R.id.termsButton);

        host.shows(TermsAndConditionsViewFragment.class);
        WebView terms = host.view(R.id.termsWebView);
        assertTrue(shadowOf(terms).getLastLoadData().data.contains("Terms of use"));
    }
}
