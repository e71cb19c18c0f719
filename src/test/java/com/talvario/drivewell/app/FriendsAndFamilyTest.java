package com.talvario.drivewell.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.ListView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AppFriend;
import com.talvario.drivewell.model.types.AppFriends;
import com.talvario.drivewell.model.types.AuthPinRequest;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.CategoryRankings;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.InviteFriendRequest;
import com.talvario.drivewell.model.types.Leaderboard;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.model.types.RequestPinRequest;
import com.talvario.drivewell.stubserver.AppServer;

import io.reactivex.observers.TestObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Two users, A and B, on one phone: each logs in with the PIN the server mails, in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsAndFamilyTest {
    static final String A = "ann.lee@example.com";
    static final String B = "bo.lee@example.com";
    final FirstScreensHost host = new FirstScreensHost();

    @Before
    public void setUp() throws Exception {
        AppServer.start();
        host.h.start();
        host.registerEarlier(B, null);
        host.register(A, null);
        host.shows(TabFragment.class);
        // each has driven: A a trip without events, B one with a hard brake
        long noon = System.currentTimeMillis() / 86400000L * 86400000L - 43200000L;
        AppServer.addTrip(A, noon, noon + 1800000, 20);
        AppServer.addTrip(B, noon, noon + 1800000, 20, 1);
    }

    @After
    public void tearDown() {
        host.h.close();
        AppServer.stop();
    }

    /** Logs the user out and logs in with this address and the PIN mailed to it. */
    private void logInAs(String email) throws Exception {
        TestDwApplication.awaitCalls();
        BusProvider.getInstance().post(AuthStateChange.DEREGISTERED);
        AppHarness.idle();
        int mails = AppServer.mailTo(email).size();
        host.h.model().getAccountManager().requestPin(RequestPinRequest.withEmail(email), null);
        AppHarness.await("the PIN", () -> AppServer.mailTo(email).size() > mails);
        host.h.model().getAccountManager().authenticatePin(new AuthPinRequest(FirstScreensHost.pinFromMail(email)).withEmail(email), null);
        AppHarness.await("the login", () -> email.equals(host.h.model().getAccountManager().getUserEmail()));
        host.shows(TabFragment.class);
    }

    /** The user leaves the app and comes back to it: the activity stops and starts again. */
    private void leaveAndReturn() {
        host.h.controller.pause().stop().restart().resume();
        AppHarness.idle();
    }

    private List<String> friends() throws Exception {
        final List<AppFriend> friends = new ArrayList<>();
        final boolean[] done = {false};
        host.h.model().getFriendManager().pullFriends(Delay.NONE, new QueuedNetworkCallback<AppFriends>() {
            @Override
            public void post(AppFriends result) {
                friends.addAll(result.friends);
                done[0] = true;
            }
        });
        AppHarness.await("the friends", () -> done[0]);
        List<String> names = new ArrayList<>();
        for (AppFriend friend : friends) {
            names.add(friend.name);
        }
        return names;
    }

    private List<String> friendsLeaderboard() throws Exception {
        final List<String> names = new ArrayList<>();
        final boolean[] done = {false};
        host.h.model().getLeaderboardManager().pullCategoryRankings(Delay.NONE, new QueuedNetworkCallback<CategoryRankings>() {
            @Override
            public void post(CategoryRankings result) {
                for (Leaderboard.TopUser user : result.categories.get(0).topUsers) {
                    names.add(user.name);
                }
                done[0] = true;
            }
        });
        AppHarness.await("the friends' leaderboard", () -> done[0]);
        return names;
    }

    @Test
    public void anInviteLinkIsKeptUntilLoginThenAcceptedAndOneWithoutSecretIsIgnored() throws Exception {
        host.h.model().getFriendManager().pushInvite(new InviteFriendRequest(InviteFriendRequest.getInviteeByUsername("bo.lee")), null);
        AppHarness.await("the invitation", () -> AppServer.mailTo(B).size() == 1);
        Matcher link = Pattern.compile("https://\\S+").matcher(AppServer.mailTo(B).get(0));
        assertTrue(link.find());
        TestDwApplication.awaitCalls();
        BusProvider.getInstance().post(AuthStateChange.DEREGISTERED);
        AppHarness.idle();

        // B taps the link in the mail: the manifest hands it to the main activity, which keeps it
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link.group())).addCategory(Intent.CATEGORY_BROWSABLE);
        String main = host.h.activity.getPackageManager().resolveActivity(view, 0).activityInfo.name;
        assertEquals(com.cynoza.visualdrive.DwApp.class.getName(), main);
        ActivityController<? extends Activity> before = host.h.controller.pause().stop();
        host.h.controller = Robolectric.buildActivity(Class.forName(main).asSubclass(Activity.class), view).setup();
        host.h.activity = (DwApp) host.h.controller.get();
        before.destroy();
        AppHarness.idle();
        String secret = Uri.parse(link.group()).getQueryParameter("invite_secret");
        assertEquals(secret, host.h.activity.getSharedPreferences("SAVED_INVITE", Context.MODE_PRIVATE).getString("SAVED_INVITE", null));

        // B logs in, and on the activity's next start the invitation is accepted
        logInAs(B);
        leaveAndReturn();
        AppHarness.await("the accepted invitation", () -> AppServer.requestCount("accept_friend_invites") == 1);
        assertEquals(java.util.Collections.singletonList("ann.lee"), friends());
        assertTrue(friendsLeaderboard().contains("ann.lee"));

        logInAs(A);
        assertEquals(java.util.Collections.singletonList("bo.lee"), friends());
        assertTrue(friendsLeaderboard().contains("bo.lee"));
        // a link without a secret is ignored
        host.h.activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/invite")));
        leaveAndReturn();
        TestDwApplication.awaitCalls();
        assertEquals(1, AppServer.requestCount("accept_friend_invites"));
    }

    /** Waits until the dashboard's family card shows this many members (0: the card that offers to create a family). */
    private void familyCard(int members) throws Exception {
        host.h.activity.showFragment("DashboardFragment");
        AppHarness.await("a family of " + members, () -> {
            RecyclerView icons = (RecyclerView) host.h.activity.findViewById(R.id.hrzg_family_icons);
            return members == 0 ? host.h.activity.findViewById(R.id.but_family_more) != null
                    : icons != null && icons.getAdapter() != null && icons.getAdapter().getItemCount() == members;
        });
    }

    /** The user with no family founds one from the dashboard's card. */
    private void createFamily() throws Exception {
        familyCard(0);
        host.h.activity.findViewById(R.id.but_family_more).performClick();
        host.shows(FamilyDecisionFragment.class);
        host.type(R.id.family_name, "Lee family");
        host.click(R.id.but_create_family);
    }

    private void invite(String address) throws Exception {
        host.shows(FamilyManagementFragment.class);
        AppHarness.await("the invitation form", () -> host.view(R.id.family_invite_layout).isShown());
        host.type(R.id.family_invite_email, address);
        host.click(R.id.but_invite_member);
    }

    private void inviteB() throws Exception {
        int mails = AppServer.mailTo(B).size();
        invite(B);
        AppHarness.await("the invitation", () -> AppServer.mailTo(B).size() > mails);
    }

    private InvitationsDialogFragment invitationDialog() throws Exception {
        host.h.activity.showFragment("DashboardFragment");
        AppHarness.await("the invitation", () -> host.h.activity.getSupportFragmentManager()
                .findFragmentByTag(InvitationsDialogFragment.TAG) instanceof InvitationsDialogFragment);
        InvitationsDialogFragment dialog = (InvitationsDialogFragment) host.h.activity.getSupportFragmentManager()
                .findFragmentByTag(InvitationsDialogFragment.TAG);
        AppHarness.await("the dialog", () -> dialog.mFragmentLayout != null && dialog.mCurrentInvitation != null);
        return dialog;
    }

    /** The server's refusal of an invitation reaches the screen (observeOn must call onError before it counts as disposed). */
    @Test
    public void anInvitationTheServerRefusesShowsTheFamilyError() throws Exception {
        createFamily();
        invite("not-an-address");
        AppHarness.await("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(host.h.activity.getString(R.string.family_error_title_INVALID_INVITATION_CODE),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aFamilyIsCreatedJoinedShownWithScoresAndLeftAndADeclinedInvitationLeavesBOut() throws Exception {
        createFamily();
        inviteB();

        logInAs(B);
        InvitationsDialogFragment dialog = invitationDialog();
        dialog.mFragmentLayout.findViewById(R.id.but_join_group).performClick();
        familyCard(2);
        logInAs(A);
        familyCard(2);
        host.h.activity.findViewById(R.id.but_view_family).performClick();
        host.shows(FamilyManagementFragment.class);
        ListView members = host.view(R.id.family_member_list);
        AppHarness.await("the members' scores", () -> members.getCount() == 2);
        assertEquals("ann.lee: 100", members.getItemAtPosition(0));
        assertEquals("bo.lee: 95", members.getItemAtPosition(1));

        logInAs(B);
        familyCard(2);
        host.h.activity.findViewById(R.id.but_view_family).performClick();
        host.shows(FamilyManagementFragment.class);
        host.click(R.id.but_leave_family);
        host.shows(TabFragment.class);
        familyCard(0);
        logInAs(A);
        familyCard(1);
        host.h.activity.findViewById(R.id.but_view_family).performClick();
        inviteB();

        logInAs(B);
        dialog = invitationDialog();
        dialog.mFragmentLayout.findViewById(R.id.but_txt_ignore_invitation)
                .dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        AppHarness.await("the dialog to close", () -> host.h.activity.getSupportFragmentManager()
                .findFragmentByTag(InvitationsDialogFragment.TAG) == null);
        AppHarness.await("B out of the family", () -> GroupManager.get().getInvitations().isEmpty());
        familyCard(0);
        assertNull(GroupManager.get().getFamilyGroup());
        // a group that is gone: the server's refusal reaches the app as such
        TestObserver<Boolean> gone = new TestObserver<>();
        GroupManager.get().testGroupExists(999, gone);
        AppHarness.await("the answer", () -> gone.valueCount() + gone.errorCount() > 0);
        gone.assertValue(false);
    }

    /** The invitation shown is shown again when the screen is recreated (e.g. rotated). */
    @Test
    public void anInvitationShownIsShownAgainAfterTheScreenIsRecreated() throws Exception {
        createFamily();
        inviteB();
        logInAs(B);
        InvitationsDialogFragment dialog = invitationDialog();
        String inviter = dialog.mCurrentInvitation.getInviterName();
        host.h.activity = (DwApp) host.h.controller.recreate().get();
        AppHarness.idle();
        InvitationsDialogFragment again = invitationDialog();
        assertEquals(inviter, again.mCurrentInvitation.getInviterName());
    }
}
