/*
 * Serialises sync requests onto one worker thread and runs a fixed sequence of uploads and
 * downloads for each request. sync queues a callback and starts the worker when needed; the worker
 * handles each callback in turn by fetching the profile, running tag tasks when the tag detector
 * is active, and sending device settings. It then refreshes the config, uploads clogs and finally
 * uploads ticks, blocking on latches until each upload reports back. Server tasks run only when
 * the configuration says the device is authenticated, and their combined result goes to the
 * callback.
 */
package com.talvario.drivewell.datamodel.sync;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.TripState;
import com.talvario.drivewell.api.TripSummary;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.datamodel.DeviceSettingsConstants;
import com.talvario.drivewell.datamodel.types.DeviceSettingsRequest;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.ConnectionManager;
import com.talvario.drivewell.service.DriveDb;
import com.talvario.drivewell.service.ServiceUtils;
import com.talvario.drivewell.service.clog.ClogUploadCallback;
import com.talvario.drivewell.service.clog.ClogUploader;
import com.talvario.drivewell.service.appserver.AppServerTask;
import com.talvario.drivewell.service.bgtripdetector.BgTripUtils;
import com.talvario.drivewell.service.config.ConfigFetcher;
import com.talvario.drivewell.service.tag.TagDetectorTask;
import com.talvario.drivewell.service.ticks.TickUploadCallback;
import com.talvario.drivewell.service.ticks.TickUploader;
import com.talvario.drivewell.service.tuple.ConfigTuple;
import com.talvario.drivewell.service.tuple.SdkConfigTuple;
import com.talvario.drivewell.service.types.LocationPermissionState;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs queued sync requests in order on a single background thread.
 */
public class Syncher {
    private static final String TAG = "Syncher";
    private final Context mContext;
    private final LinkedBlockingQueue<SyncCallback> mQueue = new LinkedBlockingQueue<>();
    private final Configuration mConfig;
    private Thread mProcessor;

    private static Syncher sSyncher;


    private Syncher(Context context) {
        mContext = context.getApplicationContext();
        mConfig = AppConfiguration.getConfiguration(context);
    }

    public static synchronized Syncher get(@NonNull Context context) {
        if (sSyncher == null) {
            sSyncher = new Syncher(context);
        }
        return sSyncher;
    }

    public void sync(@NonNull SyncCallback callback) {
        // The callback is queued before the thread check, so a worker that is already running will
        // pick it up.
        mQueue.add(callback);
        synchronized (this) {
            // A new thread is started only when none exists yet or the current one is flagged as
            // interrupted.
            if (mProcessor == null || mProcessor.isInterrupted()) {
                mProcessor = new Thread(new SyncLoop(), "SyncThread");
                mProcessor.start();
            }
        }
    }

    private class SyncLoop implements Runnable {

        @Override
        public void run() {
            try {
                while (true) {
                    SyncCallback callback = mQueue.take();
                    process(callback);
                    // Thread.interrupted clears the flag, and the loop ends only after finishing
                    // the request it was processing.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                }
            } catch (InterruptedException e) {
                CLog.i(TAG, "SyncThread interrupted");
            }
        }
    }

    private void process(SyncCallback callback) {
        // this method only runs on the SyncThread

        boolean ok = true;

        // Read once per request, so every server task in this pass uses the same authentication
        // state.
        final boolean canTalkToDriveWell = mConfig.isAuthenticated();
        if (canTalkToDriveWell) {
            ServiceUtils.backstopServiceWakeup(TAG, mContext);
        }

        AppServerTask[] tasks = new AppServerTask[] {
            new ProfileFetchTask(mContext),
        };

        for (AppServerTask task : tasks) {
            if (canTalkToDriveWell) {
                // The non-short-circuit &= runs every task even after one fails; e.g. a failed
                // profile fetch still lets device settings be sent.
                ok &= run(task);
            }
        }
        if (mConfig.getActiveDriveDetector() == DriveDetectorType.TAG) {
            if (canTalkToDriveWell) {
                ok &= run(new TagSyncTask(mContext));
                ok &= run(new TagDetectorTask(mContext));
            }
        }

        if (canTalkToDriveWell) {
            ok &= run(
                    new DeviceSettingsTask(mContext, getDeviceSettingsRequest(mContext))
            );
        }

        // The config fetch and the clog and tick uploads below run whether or not the device is
        // authenticated.
        ConfigFetcher configFetcher = ConfigFetcher.get(mContext);
        if (configFetcher.shouldRefresh()) {
            CLog.i(TAG, "fetching config");
            configFetcher.fetch();
        }


        // Upload Clogs
        final CountDownLatch clogLatch = new CountDownLatch(1);
        ClogUploadCallback clogUploadCallback = new ClogUploadCallback() {
            @Override
            public void finished(boolean b) {
                clogLatch.countDown();
            }
        };
        ClogUploader.get(mContext).upload(clogUploadCallback);
        try {
            // Blocks this sync thread until the uploader calls back, so clogs finish before ticks
            // start; an interrupt only logs and carries on.
            clogLatch.await();
        } catch (InterruptedException e) {
            CLog.e(TAG, "process - clogs", e);
        }

        // Ticks are attempted when the network is up, or when old tick files are waiting even if
        // it is down.
        if (ConnectionManager.get(mContext).isNetworkAvailable() || TickUploader.get(mContext).hasOldTickFiles()) {
            // Upload ticks last
            final CountDownLatch latch = new CountDownLatch(1);
            TickUploadCallback tickCallback = new TickUploadCallback() {
                @Override
                public void finished(boolean success) {
                    latch.countDown();
                }
            };

            TickUploader.get(mContext).sync(tickCallback);

            try {
                latch.await();
            } catch (InterruptedException e) {
                CLog.e(TAG, "process - ticks", e);
            }
        }

        // true when any request failed
        callback.finished(!ok);

    }

    /**
     * Turns a task result into pass or fail: SUCCESS passes, and so does any code from 400 to 499,
     * which is logged as a rejection. E.g. 404 returns true, while 500 or any code outside that
     * range without SUCCESS returns false.
     */
    private boolean run(AppServerTask task) {
        NetworkResultStatus result = task.makeRequest();
        if (result == NetworkResultStatus.SUCCESS) {
            return true;
        } else if (task.getCode() >= 400 && task.getCode() < 500) {
            // a 400-level rejection counts as done
            CLog.w(TAG, task.getTag() + " post rejected code=" + task.getCode());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the device settings report from preferences, the trip database, location state and
     * configuration objects; the push options default to true when unset.
     */
    DeviceSettingsRequest getDeviceSettingsRequest(Context context) {
        SharedPreferences preferences = Sp.get(context);
        DriveDb db = DriveDb.get(context);
        String token = preferences.getString("push_token_local", null);
        boolean pushNewResults = preferences.getBoolean("pref_push_new_results", true);
        boolean pushFriendRequests = preferences.getBoolean("pref_push_friend_requests", true);
        boolean pushFriendMessages = preferences.getBoolean("pref_push_friend_messages", true);
        boolean pushNewBadge = preferences.getBoolean("pref_push_new_badge", true);
        boolean hasGyro = preferences.getBoolean("pref_has_gyroscope", DeviceSettingsConstants.PREF_HAS_GYROSCOPE_DEFAULT);

        // count trips still waiting for upload
        int nPendingTrips = 0;
        // Only pending summaries in WAITING_FOR_UPLOAD are counted; e.g. three pending with one in
        // another state gives 2.
        for ( TripSummary summary: db.getPendingDriveSummaries() ) {

            if ( summary.tripState == TripState.WAITING_FOR_UPLOAD ) {
                nPendingTrips++;
            }
        }

        // location permission and provider state
        LocationPermissionState state = LocationPermissionState.ALWAYS;
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            state = LocationPermissionState.PERMISSION_DENIED;
        }
        // The provider check runs last and overrides a denial; a null manager, or GPS or the
        // network provider switched off, gives SYSTEM_DISABLED. E.g. both permissions granted, GPS
        // on and network off still gives SYSTEM_DISABLED.
        if (locationManager == null) {
            state = LocationPermissionState.SYSTEM_DISABLED;
        } else if (! locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || ! locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            state = LocationPermissionState.SYSTEM_DISABLED;
        }

        return new DeviceSettingsRequest(
            token,
            pushNewResults,
            pushFriendRequests,
            pushFriendMessages,
            pushNewBadge,
            AppConfiguration.getConfiguration(context).isUploadOnWifiOnly(),
            hasGyro,
            context.getPackageName(),
            nPendingTrips,
            ClogUploader.get(context).getState(),
            new ConfigTuple(context, preferences),
            BgTripUtils.getNonStartReasons(context),
            state,
            new SdkConfigTuple(context));
    }
}
