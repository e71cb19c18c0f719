/*
 * Base for notifier classes: holds the application context, a caller-supplied Handler, the shared
 * ServiceNotificationManager singleton and an enabled flag that starts false and that subclasses
 * or callers may change.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.os.Handler;

public abstract class BaseServiceNotifier {

    public final Context context;
    public final ServiceNotificationManager notificationManager;
    public final Handler handler;

    public boolean enabled = false;

    public BaseServiceNotifier(Context context, Handler handler) {
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.notificationManager = ServiceNotificationManager.getInstance(context);
    }
}
