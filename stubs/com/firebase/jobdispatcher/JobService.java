// Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher, not served by a registry): the
// service a job runs in. GooglePlayDriver starts it with the job in the start intent; it checks the
// job's constraints, runs onStartJob, and on jobFinished retries or repeats the job as it asks.
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class JobService extends Service {
    private final Map<String, Job> mRunning = new HashMap<>();
    private int mLastStartId;

    /** Returns true while work goes on in the background; jobFinished ends it. */
    public abstract boolean onStartJob(JobParameters job);

    /** Called when a running job is stopped early; returns true to have it retried. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Job job = Job.fromIntent(intent);
        synchronized (mRunning) {
            mLastStartId = startId;
        }
        if (job == null) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        GooglePlayDriver driver = new GooglePlayDriver(this);
        driver.clearPending(intent, (AlarmManager) getSystemService(Context.ALARM_SERVICE));
        if (!Constraint.areMet(this, job.constraints)) {
            int wait = job.retryStrategy.backoffSeconds(0);
            driver.scheduleIn(job, wait, wait);
            stopIfIdle();
            return START_NOT_STICKY;
        }
        synchronized (mRunning) {
            if (mRunning.containsKey(job.tag)) {
                return START_NOT_STICKY;
            }
            mRunning.put(job.tag, job);
        }
        if (!onStartJob(job)) {
            finish(job, false);
        }
        return START_NOT_STICKY;
    }

    /** Ends a job that onStartJob left running; needsReschedule asks for a retry after back-off. */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        finish((Job) job, needsReschedule);
    }

    private void finish(Job job, boolean needsReschedule) {
        synchronized (mRunning) {
            if (mRunning.remove(job.tag) == null) {
                return;
            }
        }
        reschedule(job, needsReschedule);
        stopIfIdle();
    }

    private void reschedule(Job job, boolean retry) {
        GooglePlayDriver driver = new GooglePlayDriver(this);
        if (retry) {
            driver.retry(job);
        } else if (job.recurring) {
            driver.schedule(job.withAttempt(0));
        }
    }

    private void stopIfIdle() {
        int startId;
        synchronized (mRunning) {
            if (!mRunning.isEmpty()) {
                return;
            }
            startId = mLastStartId;
        }
        stopSelf(startId);
    }

    @Override
    public void onDestroy() {
        List<Job> stopped;
        synchronized (mRunning) {
            stopped = new ArrayList<>(mRunning.values());
            mRunning.clear();
        }
        for (Job job : stopped) {
            reschedule(job, onStopJob(job));
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
