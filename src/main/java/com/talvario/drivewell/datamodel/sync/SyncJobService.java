/*
 * Handles the recurring sync job: each run refreshes background services, then performs a full
 * sync when the device is authenticated. The job stays open until the sync callback calls
 * jobFinished.
 */
package com.talvario.drivewell.datamodel.sync;

import android.content.Context;
import android.support.annotation.NonNull;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.FirebaseJobSchedulerUtils;
import com.talvario.drivewell.service.anomaly.AnomalyChecker;
import com.talvario.drivewell.service.bgtripdetector.BgTripUtils;
import com.talvario.drivewell.service.btscan.BtScanManager;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import java.util.concurrent.TimeUnit;

public class SyncJobService extends JobService {
    static final String TAG = "SyncJobService";

    @Override
    public boolean onStartJob(final JobParameters params) {
        CmtService.init(this, "SyncJobService");
        AnomalyChecker.checkNow(this, "JobService");
        BgTripUtils.logSdkConfig(TAG, this);

        BtScanManager.getInstance(this).update();
        // Returning false tells the dispatcher no work is pending; the housekeeping above still
        // ran.
        if (!AppConfiguration.getConfiguration(this).isAuthenticated()) {
            return false;
        }

        // jobFinished never asks for a reschedule, even when the sync failed, because the job
        // already recurs on its own.
        Syncher.get(this).sync(new SyncCallback() {
            @Override
            public void finished(boolean success) {
                jobFinished(params, /* needsReschedule */ false);
            }
        });

        // True keeps the job open until the sync callback reports back.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        CLog.w(TAG, "onStopJob");
        // True asks the dispatcher to retry the job after it is stopped early.
        return true;
    }

    /**
     * setReplaceCurrent with the fixed tag means repeated calls replace the scheduled job instead
     * of adding duplicates.
     */
    public synchronized static void scheduleRecurring(@NonNull Context context) {
        CLog.i(TAG, "scheduleRecurring");

        FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(context);
        // recurring job, run within a 3 to 6 hour window
        dispatcher.schedule(dispatcher.newJobBuilder()
                .setService(SyncJobService.class)
                .setTag(TAG)
                .setLifetime(2)
                .setRecurring(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                .setConstraints(new int[]{2})
                .setReplaceCurrent(true)
                .setTrigger(Trigger.executionWindow(
                        (int) TimeUnit.HOURS.toSeconds(3),
                        (int) TimeUnit.HOURS.toSeconds(6)
                ))
                .build());
    }
}
