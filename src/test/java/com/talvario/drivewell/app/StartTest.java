package com.talvario.drivewell.app;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.talvario.drivewell.R;
import com.talvario.drivewell.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    final AppHarness h = new AppHarness();

    @Before
    public void setUp() throws Exception {
        AppServer.start();
    }

    @After
    public void tearDown() {
        h.close();
        AppServer.stop();
    }

    @Test
    public void newUserMeetsTheWelcomeScreenAndAnAuthenticatedOneTheTabs() throws Exception {
        DwApp app = h.start();
        assertEquals(com.cynoza.visualdrive.DwApp.class, app.getClass());
        assertEquals("WelcomeFragment", h.shown().getTag());

        h.registerNewUser("start.driver@example.com");
        AppHarness.await("the tabs", () -> h.shown() instanceof TabFragment);
        TabFragment tabs = (TabFragment) h.shown();
        ViewPager pager = (ViewPager) tabs.getView().findViewById(R.id.viewpager);
        TabFragment.ViewPagerAdapter pages = (TabFragment.ViewPagerAdapter) pager.getAdapter();
        Class<?>[] expected = {DashboardFragment.class, TripListFragment.class, VariableLeaderboardFragment.class,
                com.cynoza.visualdrive.ProfileDescriptionFragment.class, MoreFragment.class};
        assertEquals(expected.length, pages.getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], pages.getItem(i).getClass());
        }
        assertEquals(5, ((TabLayout) tabs.getView().findViewById(R.id.tabs)).getTabCount());
        assertEquals(0, pager.getCurrentItem());
    }
}
