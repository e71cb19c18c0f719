package com.talvario.drivewell.app;

import android.app.Activity;
import android.content.Context;

import com.talvario.drivewell.model.push.NotificationHelper;

/**
 * Push notifications of the app: a tap opens the main activity. An app module names its own
 * subclass of DwApp here.
 */
public class DwNotificationHelper extends NotificationHelper {

    public DwNotificationHelper(Context context) {
        super(context);
    }

    @Override
    public Class<? extends Activity> getMainActivityClass() {
        return DwApp.class;
    }
}
