package com.talvario.drivewell.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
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
    public void tabsAndTaggedScreensOpenAndShareHandsAScreenshotToTheChooser() throws Exception {
        DwApp app = h.start();
        h.registerNewUser("screens.driver@example.com");
        AppHarness.await("the tabs", () -> h.shown() instanceof TabFragment);
        TabFragment tabs = (TabFragment) h.shown();
        ViewPager pager = (ViewPager) tabs.getView().findViewById(R.id.viewpager);

        // the dashboard's leaderboard card opens the leaderboard tab by its tag
        app.showFragment("VariableLeaderboardFragment");
        AppHarness.await("the leaderboard tab", () -> pager.getCurrentItem() == 2);
        AppHarness.await("the leaderboard", () -> ((android.support.v7.widget.RecyclerView)
                app.findViewById(R.id.leaderboard_list)).getAdapter() != null);

        // the profile tab holds the app module's override
        app.showFragment("ProfileFragment");
        AppHarness.await("the profile tab", () -> pager.getCurrentItem() == 3);
        assertSame(com.cynoza.visualdrive.ProfileDescriptionFragment.class,
                ((TabFragment.ViewPagerAdapter) pager.getAdapter()).getItem(3).getClass());

        // the more tab lists screens; its help entry opens the help screen over the tabs
        app.showFragment("MoreFragment");
        AppHarness.await("the more tab", () -> pager.getCurrentItem() == 4);
        ListView more = (ListView) ((TabFragment.ViewPagerAdapter) pager.getAdapter()).getItem(4)
                .getView().findViewById(R.id.more_list);
        int help = more.getCount() - 2;  // above log out
        shadowOf(more).performItemClick(help);
        AppHarness.await("the help screen", () -> h.shown() instanceof HelpFragment);
        app.onBackPressed();
        AppHarness.await("the tabs again", () -> h.shown() == tabs);

        // a tag with no screen opens nothing
        app.showFragment("NoSuchScreenFragment");
        AppHarness.idle();
        assertSame(tabs, h.shown());

        View screen = app.findViewById(R.id.fragment_container);
        app.share("Share", "https://example.com", "My drive", screen);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(image);
        assertEquals("com.cynoza.visualdrive.sharefileprovider", image.getAuthority());
        assertEquals("image/png", send.getType());
        assertTrue(app.getContentResolver().openInputStream(image).read() >= 0);
    }
}
