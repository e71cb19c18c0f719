/*
 * Decides which Bluetooth scans should run, based on authentication, settings, permissions, tag
 * connection, stillness and standby. It applies that decision through the SVR and tag registrars
 * on API 21+ and through the older scan service below API 26. Callers invoke update whenever those
 * inputs may have changed; scheduleUpdate only marks the next update to re-register scans that are
 * already registered.
 */
package com.talvario.drivewell.service.btscan;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.TagConstants;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.standby.StandbyModeManager;
import com.talvario.drivewell.service.stillness.StillnessDetector;
import com.talvario.drivewell.service.svr.SvrTagHandler;
import com.talvario.drivewell.service.tag.TagController;

public class BtScanManager {
    private final Context context;
    private final AppConfiguration configuration;

    private static BtScanManager instance = null;

    private boolean updatePending = false;

    private BtScanManager(Context context) {
        CLog.init(context);
        this.context = context.getApplicationContext();
        this.configuration = AppConfiguration.getConfiguration(this.context);
    }

    /**
     * The context of the first call builds the single instance; later calls reuse it and ignore
     * their argument.
     */
    public static synchronized BtScanManager getInstance(Context context) {
        if (instance == null) {
            instance = new BtScanManager(context);
        }
        return instance;
    }

    public synchronized void update() {
        boolean isAuthenticated = configuration.isAuthenticated();
        boolean svrEnabled = isAuthenticated && configuration.isSvrEnabled();
        boolean btScanAllowed = isAuthenticated && TagConstants.canBtScan(context);
        boolean tagEnabled = isAuthenticated && configuration.getActiveDriveDetector() == DriveDetectorType.TAG;
        // Before Android O no tag scan is needed while a tag is connected
        boolean tagCallbackEnabled = tagEnabled && !(TagController.isConnected() && Build.VERSION.SDK_INT < Build.VERSION_CODES.O);
                // Tag scanning also requires the phone not to be still, drive detection to be
                // active and standby mode to be off.
                boolean tagCallbackEnabledAndDetectionActive = tagCallbackEnabled && !StillnessDetector.get(context).isStill() && configuration.isDriveDetectionActive() && !StandbyModeManager.get(context).isInStandby();

        if (!svrEnabled || !btScanAllowed) {
            // SVR scanning is not possible, so clear the cached SVR tags
            SvrTagHandler.getInstance(context).clearTags();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (svrEnabled && btScanAllowed) {
                BtSvrRegistrar.getInstance(context).register(updatePending);
            } else {
                BtSvrRegistrar.getInstance(context).unregister();
            }

            if (btScanAllowed && tagCallbackEnabledAndDetectionActive) {
                // The tag scan is registered only when resumePhoneConnection returns false;
                // otherwise the registrar is left untouched.
                if (!TagController.getInstance(context).resumePhoneConnection()) {
                    BtTagRegistrar.getInstance(context).register(updatePending);
                }
            } else {
                BtTagRegistrar.getInstance(context).unregister();
            }
        }
        // On API 21 to 25 this service runs in addition to the registrar scans above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (svrEnabled || tagCallbackEnabledAndDetectionActive) {
                Intent intent = new Intent(context, BtScan4Service.class);
                context.startService(intent);
            }
        }
        // Also runs for unauthenticated users, since tagEnabled is then false.
        if (!tagEnabled) {
            TagController.shutdown();
        }
        // Cleared after each update, so a scheduled forced re-registration applies once.
        updatePending = false;
    }

    /**
     * Force re-registration of the scans on the next update
     */
    public synchronized void scheduleUpdate() {
        updatePending = true;
    }
}
