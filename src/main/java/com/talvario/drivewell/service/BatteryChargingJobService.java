package com.talvario.drivewell.service;

import android.content.Context;
import android.support.annotation.NonNull;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.service.ticks.TickUploadCallback;
import com.talvario.drivewell.service.ticks.TickUploader;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import java.util.concurrent.TimeUnit;

/**
 * Sends the recorded tick files while the phone charges on a network, every 6 to 12 hours.
 */
public class BatteryChargingJobService extends JobService {
    private static final String TAG = "BatteryChargingJobService";

    @Override
    public boolean onStartJob(final JobParameters params) {
        CmtService.init(this, TAG, "onStartJob");
        TickUploader.get(this).sync(new TickUploadCallback() {
            @Override
            public void finished(boolean needsReschedule) {
                CLog.i(TAG, "tick upload finished needsReschedule=" + needsReschedule);
                jobFinished(params, needsReschedule);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        CLog.w(TAG, "onStopJob");
        return true;
    }

    public static synchronized void scheduleRecurring(@NonNull Context context) {
        CLog.i(TAG, "scheduleRecurring");
        FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(context);
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                .setService(BatteryChargingJobService.class)
                .setTag(TAG)
                .setRecurring(true)
                .setLifetime(Lifetime.FOREVER)
                .setReplaceCurrent(false)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(Constraint.DEVICE_CHARGING, Constraint.ON_ANY_NETWORK)
                .setTrigger(Trigger.executionWindow((int) TimeUnit.HOURS.toSeconds(6), (int) TimeUnit.HOURS.toSeconds(12)))
                .build());
    }
}
