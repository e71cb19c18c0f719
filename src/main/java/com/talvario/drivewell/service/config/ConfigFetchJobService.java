package com.talvario.drivewell.service.config;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.FirebaseJobSchedulerUtils;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.firebase.jobdispatcher.Constraint;

import java.util.concurrent.TimeUnit;

/**
 * Fetches the server configuration off the main thread, now (schedule) or every 3 to 6 hours
 * (scheduleRecurring). A fetch that failed on the network is retried with back-off.
 */
public class ConfigFetchJobService extends JobService {
    static final String TAG = "ConfigFetchJobService";
    private static final String TAG_NOW = "ConfigFetchJobService.now";

    @Override
    public boolean onStartJob(final JobParameters params) {
        new AsyncTask<Void, Void, FetchResult>() {
            @Override
            protected FetchResult doInBackground(Void... voids) {
                return ConfigFetcher.get(ConfigFetchJobService.this).fetch();
            }

            @Override
            protected void onPostExecute(FetchResult result) {
                CLog.i(TAG, "fetched " + result);
                jobFinished(params, result.needsRetry);
            }
        }.execute();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

    public static synchronized void schedule(@NonNull Context context) {
        CLog.i(TAG, "schedule");
        FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(context);
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                .setService(ConfigFetchJobService.class)
                .setTag(TAG_NOW)
                .setRecurring(false)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(Trigger.NOW)
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .build());
    }

    public static synchronized void scheduleRecurring(@NonNull Context context) {
        CLog.i(TAG, "scheduleRecurring");
        FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(context);
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                .setService(ConfigFetchJobService.class)
                .setTag(TAG)
                .setRecurring(true)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(Trigger.executionWindow((int) TimeUnit.HOURS.toSeconds(3), (int) TimeUnit.HOURS.toSeconds(6)))
                .setReplaceCurrent(false)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .build());
    }
}
