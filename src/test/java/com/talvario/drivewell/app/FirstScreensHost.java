package com.talvario.drivewell.app;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.stubserver.AppServer;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The first screens as a user meets them, in the program that AppHarness starts: what shows, and
 * typing and tapping on it.
 */
final class FirstScreensHost {
    final AppHarness h = new AppHarness();

    /**
     * Waits until the screen of this class shows, and returns it.
     */
    <T extends Fragment> T shows(final Class<T> screen) throws Exception {
        AppHarness.await(screen.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isInstance(h.shown()) && h.shown().isResumed();
            }
        });
        return screen.cast(h.shown());
    }

    <T extends View> T view(int id) {
        @SuppressWarnings("unchecked")
        T view = (T) h.shown().getView().findViewById(id);
        return view;
    }

    void type(int id, String text) {
        EditText field = view(id);
        field.setText(text);
        AppHarness.idle();
    }

    void click(int id) {
        View view = view(id);
        assertTrue("enabled: " + view, view.isEnabled());
        view.performClick();
        AppHarness.idle();
    }

    /**
     * Registers an account through the app's account manager; the app is then logged in.
     */
    void register(String email, String facebookToken) throws Exception {
        Profile profile = new Profile();
        profile.email = email;
        profile.username = email.substring(0, email.indexOf('@'));
        profile.facebookToken = facebookToken;
        h.model().getAccountManager().register(profile, null);
        AppHarness.await("the registration", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return h.model().isAuthenticated();
            }
        });
    }

    /**
     * An account the user registered on an earlier install; this one is logged out.
     */
    void registerEarlier(String email, String facebookToken) throws Exception {
        register(email, facebookToken);
        TestDwApplication.awaitCalls();
        BusProvider.getInstance().post(AuthStateChange.DEREGISTERED);
        AppHarness.idle();
    }

    /**
     * Logs in as a returning user through the screens: the e-mail, the PIN from the mail, then the tabs.
     */
    void logIn(String email) throws Exception {
        shows(WelcomeFacebookFragment.class);
        click(R.id.email);
        shows(RegistrationFragment.class);
        type(R.id.registerEmailEditText, email);
        view(R.id.register_button_footer).findViewById(R.id.tvClickable).performClick();
        AppHarness.idle();
        shows(LoginRequestPinFragment.class);
        click(R.id.standardButtonLayout);
        shows(LoginAuthPinFragment.class);
        type(R.id.loginPinEditText, pinFromMail(email));
        click(R.id.standardButtonLayout);
        shows(TabFragment.class);
    }

    /**
     * The PIN in the last mail the server sent to this address.
     */
    static String pinFromMail(String email) {
        List<String> mail = AppServer.mailTo(email);
        Matcher m = Pattern.compile("\\b(\\d{4})\\b").matcher(mail.get(mail.size() - 1));
        assertTrue("the mail holds a PIN", m.find());
        return m.group(1);
    }
}
