package com.talvario.drivewell.app;

import android.view.View;

/**
 * Base of the main activity. Screens that show a view can share a picture of it.
 */
public class TabActivity extends AppModelActivity {

    /**
     * Shares a screenshot of the view, as it is drawn now, with the url as the subject.
     */
    public void share(String title, String url, String text, View screenshotView) {
        share(title, url, text, takeViewScreenshot(screenshotView));
    }
}
