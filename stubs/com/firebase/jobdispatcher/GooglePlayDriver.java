// Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher, not served by a registry). The real
// driver hands jobs to Google Play services; this one hands them to the framework: a job due now starts
// its JobService at once, a job with a later window gets an AlarmManager alarm that starts the service
// inside the window. Jobs are kept one per tag.
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

public final class GooglePlayDriver {
    /** Remembers each scheduled tag's service, so that a job can be cancelled by its tag alone. */
    private static final String PREFS = "com.firebase.jobdispatcher";

    private final Context mContext;

    public GooglePlayDriver(Context context) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
    }

    /** Schedules the job by its trigger; false when the job could not be handed on. */
    boolean schedule(Job job) {
        Intent intent = job.toIntent(mContext);
        if (!job.replaceCurrent && PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_NO_CREATE) != null) {
            return true;   // the pending job with this tag stays
        }
        return scheduleIn(job, job.trigger.windowStart, job.trigger.windowEnd);
    }

    /** Schedules the job's next retry, by its retry strategy. */
    boolean retry(Job job) {
        int delay = job.retryStrategy.backoffSeconds(job.attempt);
        return scheduleIn(job.withAttempt(job.attempt + 1), delay, delay);
    }

    boolean scheduleIn(Job job, int windowStartSec, int windowEndSec) {
        Intent intent = job.toIntent(mContext);
        mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(job.tag, job.service).apply();
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (windowEndSec == 0) {
            clearPending(intent, am);
            try {
                ComponentName started = mContext.startService(intent);
                return started != null;
            } catch (RuntimeException e) {
                return false;
            }
        }
        PendingIntent pi = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long start = SystemClock.elapsedRealtime() + windowStartSec * 1000L;
        am.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, start, (windowEndSec - windowStartSec) * 1000L, pi);
        return true;
    }

    /** Cancels the pending job with this tag; false if there is none. */
    boolean cancel(String tag) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String service = prefs.getString(tag, null);
        if (service == null) {
            return false;
        }
        prefs.edit().remove(tag).apply();
        Intent intent = new Intent(Job.ACTION_EXECUTE);
        intent.setClassName(mContext.getPackageName(), service);
        intent.setData(android.net.Uri.fromParts("jobdispatcher", tag, null));
        return clearPending(intent, (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
    }

    /** Drops the alarm of a job that is due or cancelled. */
    boolean clearPending(Intent intent, AlarmManager am) {
        PendingIntent pi = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if (pi == null) {
            return false;
        }
        am.cancel(pi);
        pi.cancel();
        return true;
    }
}
