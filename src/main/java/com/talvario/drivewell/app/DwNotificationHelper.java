package com.talvario.drivewell.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.talvario.drivewell.model.push.NotificationHelper;
import com.talvario.drivewell.service.CLog;

/**
 * Push notifications of the app: a tap opens the main activity, the one that the app module's
 * manifest declares for the action "<package>.action.START_MAIN_ACTIVITY", as the service's
 * notifications open it. An app module may name its own subclass of DwApp here.
 */
public class DwNotificationHelper extends NotificationHelper {
    private static final String TAG = "DwNotificationHelper";

    public DwNotificationHelper(Context context) {
        super(context);
    }

    @Override
    public Class<? extends Activity> getMainActivityClass() {
        Intent main = new Intent(mContext.getPackageName() + ".action.START_MAIN_ACTIVITY").setPackage(mContext.getPackageName());
        ResolveInfo info = mContext.getPackageManager().resolveActivity(main, 0);
        if (info != null) {
            try {
                return Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                CLog.e(TAG, "main activity not found: " + info.activityInfo.name, e);
            }
        }
        return DwApp.class;
    }
}
