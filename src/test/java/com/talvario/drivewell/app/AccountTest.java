package com.talvario.drivewell.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    final FirstScreensHost host = new FirstScreensHost();
    int serviceTold;

    @Before
    public void setUp() throws Exception {
        AppServer.start();
    }

    @After
    public void tearDown() {
        host.h.close();
        AppServer.stop();
    }

    /**
     * Opens edit profile, as the profile tab's header does, and waits until it shows the profile.
     */
    static EditProfileFragment openEditProfile(FirstScreensHost host) throws Exception {
        host.h.activity.showFragment("EditProfileFragment");
        final EditProfileFragment edit = host.shows(EditProfileFragment.class);
        AppHarness.await("the profile", () -> edit.mProfile != null);
        return edit;
    }

    /**
     * The field of edit profile under this label.
     */
    static EditText field(EditProfileFragment edit, int labelResId) {
        ViewGroup items = (ViewGroup) edit.getView().findViewById(R.id.edit_profile_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) items.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().equals(edit.getString(labelResId))) {
                return (EditText) row.getChildAt(1);
            }
        }
        throw new AssertionError("no field " + edit.getString(labelResId));
    }

    private void save(EditProfileFragment edit) {
        edit.getView().findViewById(R.id.edit_profile_save).performClick();
        AppHarness.idle();
    }

    private Profile stored() throws Exception {
        final Profile[] profile = new Profile[1];
        host.h.model().getAccountManager().loadProfile(new Callback<Profile>() {
            @Override
            public void post(Profile result) {
                profile[0] = result;
            }
        });
        AppHarness.await("the stored profile", () -> profile[0] != null);
        return profile[0];
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) host.h.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        host.h.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.idle();
    }

    /**
     * Lets the calls that the login starts end (a loaded machine answers later).
     */
    private void settle() throws Exception {
        final long end = System.currentTimeMillis() + 2000;
        AppHarness.await("calls under way to end", () -> System.currentTimeMillis() > end);
        TestDwApplication.awaitCalls();
        AppHarness.idle();
    }

    @Test
    public void logOutFromTheMoreTabAndLogInAgainWithANewPin() throws Exception {
        final String email = "leaving.driver@example.com";
        DwApp app = host.h.start();
        host.h.registerNewUser(email);
        host.shows(TabFragment.class);
        settle();
        String oldSecret = host.h.model().getConfiguration().getUserSecret();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                serviceTold++;
            }
        }, new IntentFilter("com.talvario.action.SERVICE_DEREGISTER"));

        app.showFragment("MoreFragment");
        ViewPager pager = (ViewPager) host.h.shown().getView().findViewById(R.id.viewpager);
        AppHarness.await("the more tab", () -> pager.getCurrentItem() == 4);
        ListView more = (ListView) ((TabFragment.ViewPagerAdapter) pager.getAdapter()).getItem(4)
                .getView().findViewById(R.id.more_list);
        assertEquals(app.getString(R.string.menu_logout), more.getItemAtPosition(more.getCount() - 1));
        shadowOf(more).performItemClick(more.getCount() - 1);

        host.shows(WelcomeFacebookFragment.class);
        assertEquals(1, AppServer.requestCount("deauthorize_device"));
        assertFalse(host.h.model().isAuthenticated());
        assertNull(host.h.model().getConfiguration().getUserSecret());
        assertNull(host.h.model().getAccountManager().getUserEmail());
        assertEquals(1, serviceTold);

        host.logIn(email);
        assertEquals(email, host.h.model().getAccountManager().getUserEmail());
        assertNotEquals(oldSecret, host.h.model().getConfiguration().getUserSecret());
    }

    @Test
    public void editProfileSavesValidChangesAndShowsWhatIsRefused() throws Exception {
        host.h.start();
        host.h.registerNewUser("taken@example.com");
        host.h.registerNewUser("editor@example.com");
        host.shows(TabFragment.class);

        EditProfileFragment edit = openEditProfile(host);
        assertEquals("editor", field(edit, R.string.profile_username).getText().toString());
        field(edit, R.string.profile_username).setText("editor2");
        field(edit, R.string.profile_name_primary).setText("Eddie");
        save(edit);
        host.shows(TabFragment.class);
        edit = openEditProfile(host);
        assertEquals("editor2", field(edit, R.string.profile_username).getText().toString());
        assertEquals("Eddie", field(edit, R.string.profile_name_primary).getText().toString());

        int sent = AppServer.requestCount("update_profile");
        field(edit, R.string.profile_email).setText("not-an-email");
        save(edit);
        assertNotNull(field(edit, R.string.profile_email).getError());
        assertEquals(sent, AppServer.requestCount("update_profile"));

        field(edit, R.string.profile_email).setText("editor@example.com");
        field(edit, R.string.profile_username).setText("taken");
        save(edit);
        AppHarness.await("the server's error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String[] errors = edit.getResources().getStringArray(R.array.appserver_error_code_strings);
        assertEquals(errors[7], shadowOf(dialog).getMessage().toString());
        assertSame(edit, host.h.shown());
        assertEquals("editor2", stored().username);
    }

    @Test
    public void twoProfileEditsMadeOfflineAreBothOnTheServerOnceTheNetworkReturns() throws Exception {
        host.h.start();
        host.h.registerNewUser("offline.editor@example.com");
        host.shows(TabFragment.class);
        settle();
        int sent = AppServer.requestCount("update_profile");

        setNetwork(false);
        EditProfileFragment edit = openEditProfile(host);
        field(edit, R.string.profile_username).setText("first.edit");
        save(edit);
        host.shows(TabFragment.class);
        edit = openEditProfile(host);
        assertEquals("first.edit", field(edit, R.string.profile_username).getText().toString());
        field(edit, R.string.profile_name_primary).setText("Second");
        save(edit);
        host.shows(TabFragment.class);
        assertEquals(sent, AppServer.requestCount("update_profile"));

        setNetwork(true);
        AppHarness.await("the edits sent", () -> AppServer.requestCount("update_profile") > sent);
        settle();
        assertEquals(sent + 1, AppServer.requestCount("update_profile"));
        Profile profile = stored();
        assertEquals("first.edit", profile.username);
        assertEquals("Second", profile.namePrimary);
        assertTrue(profile.isCached());
    }

    /** A birthday that is no date (30 February) leaves the birthday as it was. */
    @Test
    public void aBirthdayThatIsNoDateLeavesTheBirthdayAsItWas() throws Exception {
        Profile profile = new Profile();
        profile.birthDate = new java.util.Date(0);
        new EditProfileFragment().new BirthdayProfileItem().set(profile, "2001-02-30");
        assertEquals(new java.util.Date(0), profile.birthDate);
    }
}
