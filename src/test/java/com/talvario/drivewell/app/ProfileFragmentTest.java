package com.talvario.drivewell.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.model.types.Badge;
import com.talvario.drivewell.stubserver.AppServer;
import com.talvario.drivewell.widgets.BadgeDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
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
    public void theProfileTabShowsTheUserAndTheBadgesAndATapShowsAndClaimsABadge() throws Exception {
        DwApp app = h.start();
        String email = "profile.driver@example.com";
        h.registerNewUser(email);
        long noon = (System.currentTimeMillis() / 86400000L - 1) * 86400000L + 12 * 3600000L;
        AppServer.addTrip(email, noon, noon + 1800000, 30);
        AppHarness.await("the tabs", () -> h.shown() instanceof TabFragment);

        app.showFragment("ProfileFragment");
        ViewPager pager = (ViewPager) h.shown().getView().findViewById(R.id.viewpager);
        AppHarness.await("the profile tab", () -> pager.getCurrentItem() == 3);
        Fragment profile = ((TabFragment.ViewPagerAdapter) pager.getAdapter()).getItem(3);
        TextView name = (TextView) profile.getView().findViewById(R.id.profile_username);
        TextView description = (TextView) profile.getView().findViewById(R.id.profile_description);
        AppHarness.await("the user's name", () -> "profile.driver".equals(name.getText().toString()));
        // the app module's description shows the e-mail address
        assertTrue(description.getText().toString().contains(email));

        GridView badges = (GridView) profile.getView().findViewById(R.id.profile_badges_content);
        AppHarness.await("the badges", () -> badges.getAdapter() != null && badges.getAdapter().getCount() > 0);
        int achieved = 0;
        for (int i = 0; i < badges.getAdapter().getCount(); i++) {
            if (((Badge) badges.getAdapter().getItem(i)).isAchieved()) {
                achieved = i;
                break;
            }
        }
        Badge badge = (Badge) badges.getAdapter().getItem(achieved);
        badges.getAdapter().getView(achieved, null, badges).performClick();
        AppHarness.idle();
        BadgeDialog dialog = (BadgeDialog) app.getSupportFragmentManager().findFragmentByTag("BadgeDialog");
        assertNotNull(dialog);
        assertEquals(badge.title != null ? badge.title : "No titile", dialog.getTitle());
        // the dialog as the system brings it back (the phone was turned) shows the same badge
        Fragment.SavedState state = app.getSupportFragmentManager().saveFragmentInstanceState(dialog);
        BadgeDialog restored = new BadgeDialog();
        restored.setInitialSavedState(state);
        restored.show(app.getSupportFragmentManager(), "restored");
        AppHarness.idle();
        assertEquals(dialog.getTitle(), ((TextView) restored.getDialog().findViewById(R.id.title)).getText().toString());
        restored.dismiss();
        AppHarness.idle();

        // the earned badge is claimed on the server, and shows as claimed: opening it again claims nothing
        final int earned = achieved;
        AppHarness.await("the claimed badge", () -> ((Badge) badges.getAdapter().getItem(earned)).claimDate != null);
        assertEquals(1, AppServer.requestCount("claim_badges"));
        dialog.dismiss();
        badges.getAdapter().getView(achieved, null, badges).performClick();
        AppHarness.idle();
        TestDwApplication.awaitCalls();
        assertEquals(1, AppServer.requestCount("claim_badges"));
    }

    @Test
    public void aBadgeEarnedSinceShowsOnResumeAndOfflineWithNoneStoredTheTabWaits() throws Exception {
        DwApp app = h.start();
        String email = "badge.earner@example.com";
        h.registerNewUser(email);
        AppHarness.await("the tabs", () -> h.shown() instanceof TabFragment);
        app.showFragment("ProfileFragment");
        ViewPager pager = (ViewPager) h.shown().getView().findViewById(R.id.viewpager);
        AppHarness.await("the profile tab", () -> pager.getCurrentItem() == 3);
        Fragment profile = ((TabFragment.ViewPagerAdapter) pager.getAdapter()).getItem(3);
        GridView badges = (GridView) profile.getView().findViewById(R.id.profile_badges_content);
        AppHarness.await("the badges", () -> badges.getAdapter() != null && badges.getAdapter().getCount() > 0);
        assertFalse(((Badge) badges.getAdapter().getItem(0)).isAchieved());

        // a trip earns the first badge, and it shows when the user comes back to the app (the first
        // return finds the app's own pull under way and shows the stored badges, which it renews)
        long noon = (System.currentTimeMillis() / 86400000L - 1) * 86400000L + 12 * 3600000L;
        AppServer.addTrip(email, noon, noon + 1800000, 30);
        h.pauseAndResume();
        TestDwApplication.awaitCalls();
        h.pauseAndResume();
        AppHarness.await("the earned badge", () -> ((Badge) badges.getAdapter().getItem(0)).isAchieved());

        // offline, with no badges stored (the app stopped before its first pull ended), the tab waits
        Sp.get(app).edit().remove("com.talvario.drivewell.PROFILE_BADGES").commit();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        h.pauseAndResume();
        Thread.sleep(500); // the stored badges are read on a thread of their own
        AppHarness.idle();
        assertTrue(((Badge) badges.getAdapter().getItem(0)).isAchieved());
    }
}
