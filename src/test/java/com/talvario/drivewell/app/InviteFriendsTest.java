package com.talvario.drivewell.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.talvario.drivewell.R;
import com.talvario.drivewell.stubserver.AppServer;
import com.talvario.drivewell.widgets.ContactDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class InviteFriendsTest {
    final AppHarness h = new AppHarness();

    @Before
    public void setUp() throws Exception {
        AppServer.start();
    }

    @After
    public void tearDown() {
        h.close();
        AccessToken.setCurrentAccessToken(null);
        AppServer.stop();
    }

    void send(ContactDialog dialog, String address) {
        ((EditText) dialog.getDialog().findViewById(R.id.customEmailEditText)).setText(address);
        dialog.getDialog().findViewById(R.id.send_email_button).performClick();
        AppHarness.idle();
    }

    @Test
    public void theLeaderboardTabInvitesFriendsByEmailAndTheirRankingsShowOnceTheyAccept() throws Exception {
        DwApp app = h.start();
        h.registerNewUser("inviter@example.com");
        AppHarness.await("the tabs", () -> h.shown() instanceof TabFragment);
        app.showFragment("VariableLeaderboardFragment");
        AppHarness.await("the leaderboard tab", () -> app.findViewById(R.id.invite_email) != null);

        long noon = (System.currentTimeMillis() / 86400000L - 1) * 86400000L + 12 * 3600000L;
        for (String friend : Arrays.asList("friend.one@example.com", "friend.two@example.com")) {
            app.findViewById(R.id.invite_email).performClick();
            AppHarness.idle();
            ContactDialog dialog = (ContactDialog) app.getSupportFragmentManager().findFragmentByTag("ContactDialog");
            send(dialog, "not an address");
            assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.errorLayout).getVisibility());
            send(dialog, friend);
            AppHarness.await("the invitation", () -> !dialog.isAdded() && !AppServer.mailTo(friend).isEmpty());
            // the friend opens the link of the mail in the app, and drives
            Matcher link = Pattern.compile("https://\\S+").matcher(AppServer.mailTo(friend).get(0));
            assertTrue(link.find());
            AppServer.acceptInvite(friend, link.group());
            AppServer.addTrip(friend, noon, noon + 1800000, 10);
        }
        assertEquals(2, AppServer.requestCount("invite_friends"));

        // with Facebook connected, its invite leads on to the friends' rankings
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "app-id", "fb-user", Arrays.asList("user_friends"), null));
        app.findViewById(R.id.invite_facebook).performClick();
        AppHarness.await("the friends' rankings", () -> h.shown() instanceof LeaderboardFragment);
        RecyclerView list = (RecyclerView) h.shown().getView().findViewById(R.id.leaderboard_list);
        AppHarness.await("both friends", () -> list.getChildCount() > 0
                && ((ViewGroup) list.getChildAt(0).findViewById(R.id.category_users)).getChildCount() == 2);

        // the phone turns with the invite dialog open: the dialog, whose screen is gone, closes
        app.onBackPressed();
        AppHarness.await("the leaderboard tab again", () -> app.findViewById(R.id.invite_email) != null);
        app.findViewById(R.id.invite_email).performClick();
        AppHarness.idle();
        h.controller.recreate();
        AppHarness.idle();
        assertNull(((DwApp) h.controller.get()).getSupportFragmentManager().findFragmentByTag("ContactDialog"));
    }
}
