/*
 * Sends show and cancel broadcasts for warning notifications to the component that the app
 * configuration names as its anomaly receiver, and throttles repeat shows of types that suppress
 * repeats. A per-type map of uptime stamps is the shared state: isRepeatSuppressed stamps a show
 * that goes out, and cancelNotification clears the stamp, so after a cancel the next display is
 * sent at once. Both public methods are synchronized on the singleton, which guards the map.
 */
package com.talvario.drivewell.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;

import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.common.Sp;

import java.util.HashMap;
import java.util.Map;

/** Broadcasts warning notifications to the anomaly receiver. For types that suppress repeats,
 * the same type is not shown again within six hours.
 */
public class ServiceNotificationManager {

    private final Context appContext;
    /**
     * Values are SystemClock.uptimeMillis readings; only types that suppress repeats are ever
     * added.
     */
    private final Map<ServiceNotificationType, Long> lastShownMillis = new HashMap<>();

    // singleton
    private static ServiceNotificationManager instance;

    public static synchronized ServiceNotificationManager getInstance(Context appContext) {
        if (instance==null) {
            instance = new ServiceNotificationManager(appContext);
        }
        return instance;
    }

    private ServiceNotificationManager(Context appContext) {
        this.appContext = appContext.getApplicationContext();
        Sp.get(appContext);
    }

    public synchronized void displayNotification(ServiceNotificationType type, int variantId) {
        // The check also stamps the time when it lets the show through, so it must run only when a
        // broadcast will follow.
        if (isRepeatSuppressed(type)) {
            return;
        }

        final AppConfiguration appConfig = AppConfiguration.getConfiguration(appContext);
        ComponentName component = appConfig.getComponentName(appContext, AppConfiguration.ANOMALY_RECEIVER);
        Intent intent = new Intent().setComponent(component);

        intent.setAction("com.talvario.action.WARNING_NOTIFICATION");
        intent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_DISPLAY", true);
        intent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_INT_EXTRA", variantId);
        // The cast selects the Parcelable overload of putExtra.
        intent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_TYPE", (Parcelable) type);

        appContext.sendBroadcast(intent);
        CLog.i("CmtNotificationManager", "display "+type+" extra="+variantId);
    }

    public synchronized void cancelNotification(ServiceNotificationType type) {
        // A type that suppresses repeats is cancelled only when it was shown; any other type is
        // not tracked, so its cancel always goes out.
        if (lastShownMillis.containsKey(type) || !ServiceNotificationType.shouldSuppressRepeats(type)) {
            final AppConfiguration appConfig = AppConfiguration.getConfiguration(appContext);
            ComponentName component = appConfig.getComponentName(appContext, AppConfiguration.ANOMALY_RECEIVER);
            Intent intent = new Intent().setComponent(component);

            intent.setAction("com.talvario.action.WARNING_NOTIFICATION");
            intent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_DISPLAY", false);
            intent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_TYPE", (Parcelable) type);

            appContext.sendBroadcast(intent);
        }
        // Runs on every cancel, so the throttle window for this type restarts with its next
        // display.
        lastShownMillis.remove(type);
    }

    private boolean isRepeatSuppressed(ServiceNotificationType type) {
        // based on type, determine if repeat notifications should be suppressed
        boolean suppress = ServiceNotificationType.shouldSuppressRepeats(type);
        if (!suppress) {
            return false;
        }

        long uptime = SystemClock.uptimeMillis();
        // The window is 6 × 3,600,000 = 21,600,000 ms of uptime, which pauses in deep sleep; a
        // show at uptime 1,000,000 blocks further shows until uptime 22,600,000.
        boolean ret = lastShownMillis.containsKey(type) && uptime - lastShownMillis.get(type) < 6 * (60 * 60 * 1000);
        if (!ret) {
            // Stamped only when the show proceeds, so suppressed attempts do not extend the
            // window.
            lastShownMillis.put(type, uptime );
        }

        return ret;
    }
}
