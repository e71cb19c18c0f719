/*
 * Push message service that gives the base a plain DwNotificationHelper for the given context, not
 * the AppNotificationHelper that DwApp supplies.
 */
package com.cynoza.visualdrive;

import android.content.Context;

import com.talvario.drivewell.app.DwNotificationHelper;
import com.talvario.drivewell.model.push.NotificationHelper;

public class DwPushMessageIntentService extends com.talvario.drivewell.app.DwPushMessageIntentService {
	@Override
	public NotificationHelper getNotificationHelper(Context context) {
		return new DwNotificationHelper(context);
	}
}
