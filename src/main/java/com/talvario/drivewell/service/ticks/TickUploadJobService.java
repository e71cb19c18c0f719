package com.talvario.drivewell.service.ticks;

import android.content.Context;
import android.support.annotation.NonNull;

import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.FirebaseJobSchedulerUtils;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import java.util.concurrent.TimeUnit;

/**
 * Uploads the trip tick data (TickUploader.sync) once a network is there, on Wi-Fi only when the
 * user asks so. Work left over is tried again after a few minutes; otherwise the job comes back
 * within hours to pick up whatever is still waiting.
 */
public class TickUploadJobService extends JobService {
    static final String TAG = "TickUploadJobService";

    @Override
    public boolean onStartJob(final JobParameters params) {
        if (!AppConfiguration.getConfiguration(this).isAuthenticated()) {
            return false;
        }
        TickUploader.get(this).sync(new TickUploadCallback() {
            @Override
            public void finished(boolean needsReschedule) {
                CLog.i(TAG, "sync finished needsReschedule=" + needsReschedule);
                jobFinished(params, needsReschedule);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

    public static synchronized void scheduleTripUpload(@NonNull Context context, boolean needsReschedule) {
        CLog.i(TAG, "scheduleTripUpload needsReschedule=" + needsReschedule);
        boolean wifiOnly = AppConfiguration.getConfiguration(context).isUploadOnWifiOnly();
        FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(context);
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                .setService(TickUploadJobService.class)
                .setTag(TAG)
                .setRecurring(false)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(needsReschedule
                        ? Trigger.executionWindow(60, (int) TimeUnit.MINUTES.toSeconds(5))
                        : Trigger.executionWindow((int) TimeUnit.HOURS.toSeconds(1), (int) TimeUnit.HOURS.toSeconds(6)))
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(wifiOnly ? Constraint.ON_UNMETERED_NETWORK : Constraint.ON_ANY_NETWORK)
                .build());
    }
}
