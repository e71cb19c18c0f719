package com.talvario.drivewell.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Window;

import com.talvario.drivewell.R;
import com.talvario.drivewell.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    final FirstScreensHost host = new FirstScreensHost();

    @Before
    public void setUp() throws Exception {
        AppServer.start();
        host.h.start();
        host.register("help.driver@example.com", null);
        host.shows(TabFragment.class);
        host.h.activity.showFragment(HelpFragment.TAG);
        host.shows(HelpFragment.class);
    }

    @After
    public void tearDown() {
        host.h.close();
        AppServer.stop();
    }

    /** Sends what the message field holds, as the action bar's send item does. */
    private void send(String message) throws Exception {
        host.click(R.id.emailUsButton);
        host.shows(ContactUsByEmailFragment.class);
        host.type(R.id.contactUsEmailEditText, message);
        host.h.activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_send_message));
        AppHarness.idle();
    }

    @Test
    public void emailUsMailsEachMessageToSupportAndAnEmptyOneShowsTheWarning() throws Exception {
        send("");
        assertEquals(host.h.activity.getString(R.string.contactUsByEmailNoMessageWarning), ShadowToast.getTextOfLatestToast());
        host.h.activity.onBackPressed();
        host.shows(HelpFragment.class);
        for (String message : new String[] {"The app missed my trip.", "Thanks for the tips."}) {
            send(message);
            AppHarness.await("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.shows(HelpFragment.class);
        }
        List<String> mail = AppServer.mailTo("support@localhost");
        assertEquals(2, mail.size());
        assertTrue(mail.get(0).startsWith("The app missed my trip."));
        assertTrue(mail.get(1).startsWith("Thanks for the tips."));
    }

    @Test
    public void faqOpensTheServersFaqLink() throws Exception {
        AppHarness.await("the marketing materials", () -> host.h.model().getMarketing().resolve("FAQ_LINK") != null);
        host.click(R.id.faqButton);
        Intent faq = shadowOf(host.h.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("https://localhost/mobile/v3/faq", faq.getDataString());
    }
}
