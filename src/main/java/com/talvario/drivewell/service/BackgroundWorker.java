package com.talvario.drivewell.service;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.service.panic.PanicManager;
import com.talvario.drivewell.service.ticks.TickUploadCallback;
import com.talvario.drivewell.service.ticks.TickUploader;

/**
 * While the service runs, sends the recorded tick files every 15 minutes when no drive is on, the
 * user is logged in and a network that uploads may use is up.
 */
class BackgroundWorker extends Thread {
    private static final String TAG = "BackgroundWorker";
    private static final long PERIOD_MS = 15 * 60 * 1000L;

    private final CmtService mContext;
    private final AppConfiguration mConfig;
    private final ConnectionManager mConnectionManager;
    private volatile boolean mShutdown = false;

    BackgroundWorker(CmtService context, AppConfiguration config, PanicManager panicManager,
                     ConnectionManager connectionManager) {
        super(TAG);
        mContext = context;
        mConfig = config;
        mConnectionManager = connectionManager;
    }

    @Override
    public void run() {
        while (!mShutdown) {
            try {
                Thread.sleep(PERIOD_MS);
            } catch (InterruptedException e) {
                continue;
            }
            if (!mShutdown && !TelematicsManager.isInDrive() && mConfig.isAuthenticated()
                    && mConnectionManager.isNetworkAvailable()) {
                TickUploader.get(mContext).sync(new TickUploadCallback() {
                    @Override
                    public void finished(boolean needsReschedule) {
                        CLog.i(TAG, "tick upload finished needsReschedule=" + needsReschedule);
                    }
                });
            }
        }
        CLog.i(TAG, "stopped");
    }

    void shutdown() {
        mShutdown = true;
        interrupt();
    }
}
