package com.talvario.drivewell.service.distraction;

import android.content.Context;
import android.support.annotation.NonNull;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.service.AutoStartReceiver;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.FirebaseJobSchedulerUtils;
import com.talvario.drivewell.service.TelematicsManager;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

/**
 * Distraction is recorded by the running service. After each start or stop of a drive this job
 * checks, a minute later, that the service still runs when a drive is on, and starts it if not.
 */
public class DistractionJobService extends JobService {
    static final String TAG = "DistractionJobService";

    @Override
    public boolean onStartJob(JobParameters params) {
        boolean inDrive = TelematicsManager.isInDrive();
        boolean running = CmtService.isRunning();
        CLog.i(TAG, "onStartJob inDrive=" + inDrive + " running=" + running);
        if (inDrive && !running) {
            AutoStartReceiver.launchService(this, null);
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    public static synchronized void schedule(@NonNull Context context) {
        FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(context);
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                .setService(DistractionJobService.class)
                .setTag(TAG)
                .setRecurring(false)
                .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                .setTrigger(Trigger.executionWindow(60, 120))
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                .build());
    }
}
