/*
 * Notification helper that reports DwApp as its main activity class; the constructor only passes
 * the context on to the base helper.
 */
package com.cynoza.visualdrive;

import android.app.Activity;
import android.content.Context;

import com.talvario.drivewell.app.DwNotificationHelper;

public final class AppNotificationHelper extends DwNotificationHelper {
    public AppNotificationHelper(Context context) {
        super(context);
    }

    public final Class<? extends Activity> getMainActivityClass() {
        return DwApp.class;
    }
}
