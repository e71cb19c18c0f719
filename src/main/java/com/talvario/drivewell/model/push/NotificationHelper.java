package com.talvario.drivewell.model.push;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.talvario.drivewell.service.CLog;

/**
 * Shows push messages as notifications; a tap opens the app's main activity with the message's
 * target view, URL and friend id as extras.
 */
public abstract class NotificationHelper {
    private static final String TAG = "NotificationHelper";

    public static final String CHANNEL_ID = "CMT_PUSH_CHANNEL";
    public static final String EXTRA_TARGET_VIEW = "com.talvario.extra.TARGET_VIEW";
    public static final String EXTRA_TARGET_URL = "com.talvario.extra.TARGET_URL";
    public static final String EXTRA_TARGET_USER_ID = "com.talvario.extra.TARGET_USER_ID";

    protected final Context mContext;

    public NotificationHelper(Context context) {
        mContext = context;
    }

    public abstract Class<? extends Activity> getMainActivityClass();

    /**
     * Posts the message under its noteId; extras, when given, are added to the tap intent.
     */
    public void postNotification(PushMessage message, Bundle extras) {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent intent = new Intent(mContext, getMainActivityClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_TARGET_VIEW, message.targetView);
        intent.putExtra(EXTRA_TARGET_URL, message.targetUrl);
        intent.putExtra(EXTRA_TARGET_USER_ID, message.targetUserId);
        if (extras != null) {
            intent.putExtras(extras);
        }
        PendingIntent pi = PendingIntent.getActivity(mContext, message.noteId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        CharSequence title = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager());
        String text = message.customText != null ? message.customText : "";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(mContext.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(pi);
        CLog.i(TAG, "postNotification " + message);
        nm.notify(message.noteId, builder.build());
    }
}
