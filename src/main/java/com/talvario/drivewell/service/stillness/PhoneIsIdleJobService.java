package com.talvario.drivewell.service.stillness;

import android.content.Context;
import android.support.annotation.NonNull;

import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.FirebaseJobSchedulerUtils;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import java.util.concurrent.TimeUnit;

/**
 * Recurring job, every 30 to 60 minutes, that marks the phone still once it has been idle long
 * enough (StillnessDetector).
 */
public class PhoneIsIdleJobService extends JobService {
    static final String TAG = "PhoneIsIdleJobService";

    @Override
    public boolean onStartJob(JobParameters params) {
        boolean still = StillnessDetector.get(this).checkIdle();
        CLog.i(TAG, "onStartJob still=" + still);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    public static synchronized void schedule(@NonNull Context context) {
        CLog.i(TAG, "schedule");
        FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(context);
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                .setService(PhoneIsIdleJobService.class)
                .setTag(TAG)
                .setRecurring(true)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(Trigger.executionWindow((int) TimeUnit.MINUTES.toSeconds(30), (int) TimeUnit.MINUTES.toSeconds(60)))
                .setReplaceCurrent(false)
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                .build());
    }
}
