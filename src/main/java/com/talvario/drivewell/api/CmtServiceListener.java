package com.talvario.drivewell.api;

import android.app.Notification;
import android.support.annotation.NonNull;

import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.FraudReporter;
import com.talvario.drivewell.service.ServiceUtils;
import com.talvario.drivewell.service.tuple.ServiceStateTuple;

/**
 * Belongs to one CmtService. It picks the foreground notification for each state and reports each
 * distinct state once.
 */
abstract public class CmtServiceListener {
    private static final String TAG = "CmtServiceListener";
    private final AppConfiguration mConfig;

    public final CmtService cmtService;

    /**
     * Stays null until the first state is logged, so the first call to logForeground always
     * reports.
     */
    private ServiceState mPreviousServiceState = null;

    public CmtServiceListener(CmtService cmtService) {
        this.cmtService = cmtService;
        mConfig = AppConfiguration.getConfiguration(cmtService);
    }

    /**
     * Creates the foreground notification for a regular (non-fleet) user.
     *
     * @param serviceState the current service state
     * @return the notification shown while the service is in the foreground
     */
    abstract public Notification getNotification(@NonNull ServiceState serviceState);

    /**
     * Creates the foreground notification for a fleet user.
     *
     * @param serviceState the current service state
     * @return the notification shown while the service is in the foreground
     */
    abstract public Notification getFleetNotification(@NonNull ServiceState serviceState);

    /**
     * Callback used to obtain an ID for the notifications shown by the service when starting up
     *
     * @return the ID of the service's foreground notification
     */

    public abstract int getNotificationId();

    /**
     * Called every time the service state changes; stops the service on NO_AUTH, otherwise puts it in the
     * foreground with the matching notification.
     */
    public void onStateChanged(@NonNull ServiceState serviceState) {
        // NO_AUTH stops the service instead of showing a notification; it is logged as background
        // first.
        if (serviceState == ServiceState.NO_AUTH) {
            logForeground(false, serviceState);
            CLog.i(TAG, "Stopping service: NOAUTH and not bound");
            cmtService.stopSelf();
        } else {
            Notification notification = null;
            // is this a fleet user ?
            if (!mConfig.isFleetUser()) {
                notification = getNotification(serviceState);
            } else {
                notification = getFleetNotification(serviceState);
            }
            // Using the same id on every call makes startForeground replace the current
            // notification rather than add another one.
            int notifId = getNotificationId();
            cmtService.startForeground(notifId, notification);
            logForeground(true, serviceState);
        }
    }

    public void onDestroy() {
        // ON_DESTROY is reported as background, and only if it differs from the last state logged.
        logForeground(false, ServiceState.ON_DESTROY);
    }

    private void logForeground(boolean inForeground, @NonNull ServiceState serviceState) {
        // Repeats of the same state are skipped, so a change to inForeground alone while the state
        // stays the same is not reported.
        if (serviceState.equals(mPreviousServiceState))
            return;
        mPreviousServiceState = serviceState;
        CLog.i(TAG, "serviceState: " + serviceState + " importance=" + ServiceUtils.getAppImportance() );
        FraudReporter.report(new ServiceStateTuple(inForeground, serviceState));
    }

}
