package com.talvario.drivewell.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DwWebViewClientTest {

    /**
     * A web or mail link in marketing HTML opens in the app that handles it; the app's own asset
     * pages load in place.
     */
    @Test
    public void linksLeavingTheAppOpenOutsideIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        DwWebViewClient client = new DwWebViewClient(activity);
        WebView view = new WebView(activity);

        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/contest"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/contest", started.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:support@example.com"));
        assertEquals("mailto:support@example.com", shadowOf(activity).getNextStartedActivity().getDataString());

        assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/rules.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
