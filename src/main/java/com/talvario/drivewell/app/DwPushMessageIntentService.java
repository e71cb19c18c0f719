package com.talvario.drivewell.app;

import android.content.Context;

import com.talvario.drivewell.model.push.NotificationHelper;
import com.talvario.drivewell.model.push.PushMessageIntentService;

/**
 * The app's push service: its notifications open the main activity, and a push's target view is
 * handed on as the server names it.
 */
public class DwPushMessageIntentService extends PushMessageIntentService {

    @Override
    public NotificationHelper getNotificationHelper(Context context) {
        return new DwNotificationHelper(context);
    }

    @Override
    public String getTargetView(String target) {
        return target;
    }
}
