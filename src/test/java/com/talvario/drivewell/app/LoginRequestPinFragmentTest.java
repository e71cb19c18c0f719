package com.talvario.drivewell.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LoginRequestPinFragmentTest {
    static final String EMAIL = "back@example.com";
    final FirstScreensHost host = new FirstScreensHost();

    @Before
    public void setUp() throws Exception {
        AppServer.start();
        host.h.start();
        host.registerEarlier(EMAIL, null);
    }

    @After
    public void tearDown() {
        host.h.close();
        AppServer.stop();
    }

    @Test
    public void returningUserLogsInWithTheMailedPinAndAWrongPinShowsTheServersError() throws Exception {
        host.shows(WelcomeFacebookFragment.class);
        host.click(R.id.email);
        host.shows(RegistrationFragment.class);
        host.type(R.id.registerEmailEditText, EMAIL);
        // the returning-user link below the form takes the address along
        host.view(R.id.register_button_footer).findViewById(R.id.tvClickable).performClick();
        AppHarness.idle();

        host.shows(LoginRequestPinFragment.class);
        assertEquals(EMAIL, ((TextView) host.view(R.id.loginEmailEditText)).getText().toString());
        host.click(R.id.standardButtonLayout);

        host.shows(LoginAuthPinFragment.class);
        final String pin = FirstScreensHost.pinFromMail(EMAIL);
        host.type(R.id.loginPinEditText, pin.equals("0000") ? "1111" : "0000");
        host.click(R.id.standardButtonLayout);
        final View error = host.view(R.id.errorSummaryLayout);
        AppHarness.await("the error", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return error.getVisibility() == View.VISIBLE;
            }
        });
        String[] errors = host.h.activity.getResources().getStringArray(R.array.appserver_error_code_strings);
        assertEquals(errors[5], ((TextView) host.view(R.id.errorSummaryTextView)).getText().toString());
        assertFalse(host.h.model().isAuthenticated());

        host.type(R.id.loginPinEditText, pin);
        host.click(R.id.standardButtonLayout);
        host.shows(TabFragment.class);
        assertTrue(host.h.model().isAuthenticated());
        assertEquals(EMAIL, host.h.model().getAccountManager().getUserEmail());
    }

    /** An edit made while the PIN is being sent does not change the address the PIN is checked for. */
    @Test
    public void thePinIsCheckedForTheAddressItWasSentTo() throws Exception {
        host.shows(WelcomeFacebookFragment.class);
        host.h.activity.showFragment("LoginRequestPinFragment", LoginRequestPinFragment.newInstance(EMAIL));
        host.shows(LoginRequestPinFragment.class);
        host.view(R.id.standardButtonLayout).performClick();
        ((TextView) host.view(R.id.loginEmailEditText)).setText("other@example.com");

        host.shows(LoginAuthPinFragment.class);
        host.type(R.id.loginPinEditText, FirstScreensHost.pinFromMail(EMAIL));
        host.click(R.id.standardButtonLayout);
        host.shows(TabFragment.class);
        assertEquals(EMAIL, host.h.model().getAccountManager().getUserEmail());
    }

    /** The keyboard's Done while the PIN is being sent asks for no second PIN. */
    @Test
    public void theKeyboardsDoneWhileThePinIsSentAsksForNoSecondPin() throws Exception {
        host.shows(WelcomeFacebookFragment.class);
        host.h.activity.showFragment("LoginRequestPinFragment", LoginRequestPinFragment.newInstance(EMAIL));
        host.shows(LoginRequestPinFragment.class);
        int requests = AppServer.requestCount("login_step1");
        host.view(R.id.standardButtonLayout).performClick();
        ((TextView) host.view(R.id.loginEmailEditText)).onEditorAction(EditorInfo.IME_ACTION_DONE);

        host.shows(LoginAuthPinFragment.class);
        TestDwApplication.awaitCalls();
        assertEquals(requests + 1, AppServer.requestCount("login_step1"));
    }
}
