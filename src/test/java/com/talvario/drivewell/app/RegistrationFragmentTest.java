package com.talvario.drivewell.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.util.TypedValue;
import android.webkit.WebView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RegistrationFragmentTest {
    final FirstScreensHost host = new FirstScreensHost();

    /**
     * The settings of an app that also keeps a policy number in the profile.
     */
    @Implements(Resources.class)
    public static class PolicyNumberSetting extends ShadowResources {
        @RealObject
        Resources mReal;

        @Implementation
        protected boolean getBoolean(int id) {
            if (id == R.bool.isProfilePolicyNumberEditableEnabled) {
                return true;
            }
            TypedValue value = new TypedValue();
            mReal.getValue(id, value, true);
            return value.data != 0;
        }
    }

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
     * Signs up through the form and the terms to the tabs, and opens edit profile.
     */
    private EditProfileFragment signUp() throws Exception {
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
        assertEquals(1, AppServer.requestCount("register"));
        assertNotNull(host.h.model().getConfiguration().getUserSecret());
        return AccountTest.openEditProfile(host);
    }

    @Test
    public void newUserSignsUpWithTheFieldsOfEditProfileAndSeesThemThere() throws Exception {
        host.h.start();
        host.shows(WelcomeFacebookFragment.class);
        host.click(R.id.email);

        host.shows(RegistrationFragment.class);
        assertNull("no setting for it", host.view(R.id.registerPolicyNumberEditText));
        host.type(R.id.registerNamePrimaryEditText, "Robin");
        host.type(R.id.registerUsernameEditText, "robin42");
        host.type(R.id.registerPhoneEditText, "5551234567");
        assertFalse("no e-mail", host.view(R.id.standardButtonLayout).isEnabled());
        host.type(R.id.registerEmailEditText, "robin@@example.com");
        assertFalse("an invalid e-mail", host.view(R.id.standardButtonLayout).isEnabled());
        host.type(R.id.registerEmailEditText, "robin@example.com");
        host.type(R.id.registerPhoneEditText, "55512");
        assertFalse("a short phone number", host.view(R.id.standardButtonLayout).isEnabled());
        host.type(R.id.registerPhoneEditText, "5551234567");

        EditProfileFragment edit = signUp();
        assertEquals(4, edit.mProfileItems.size());
        assertEquals("robin@example.com", AccountTest.field(edit, R.string.profile_email).getText().toString());
        assertEquals("robin42", AccountTest.field(edit, R.string.profile_username).getText().toString());
        assertEquals("5551234567", AccountTest.field(edit, R.string.profile_mobile).getText().toString());
        assertEquals("Robin", AccountTest.field(edit, R.string.profile_name_primary).getText().toString());
    }

    @Test
    @Config(shadows = PolicyNumberSetting.class)
    public void aFieldThatTheSettingsTurnOnShowsOnBothAndReachesTheServer() throws Exception {
        host.h.start();
        host.shows(WelcomeFacebookFragment.class);
        host.click(R.id.email);

        host.shows(RegistrationFragment.class);
        host.type(R.id.registerEmailEditText, "policy@example.com");
        host.type(R.id.registerNamePrimaryEditText, "Pat");
        host.type(R.id.registerUsernameEditText, "policyholder");
        host.type(R.id.registerPhoneEditText, "5551234567");
        assertFalse("no policy number", host.view(R.id.standardButtonLayout).isEnabled());
        host.type(R.id.registerPolicyNumberEditText, "POL-77");

        EditProfileFragment edit = signUp();
        assertEquals(5, edit.mProfileItems.size());
        assertEquals("POL-77", AccountTest.field(edit, R.string.profile_policy_number).getText().toString());
    }
}
