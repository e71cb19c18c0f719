package com.talvario.drivewell.service.livetracking;

import android.os.AsyncTask;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.appserver.LocationPostRequest;
import com.talvario.drivewell.service.types.LiveTracking;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/**
 * Retries a live-tracking location post that failed (LiveTracker schedules it with the MAC of the
 * tag, or "driver"). Only one such job is pending at a time.
 */
public class LiveTrackingJobService extends JobService {
    private static final String TAG = "LiveTrackingJobService";

    private static boolean sScheduled;

    public static synchronized boolean isScheduled() {
        return sScheduled;
    }

    public static synchronized void setScheduled(boolean scheduled) {
        sScheduled = scheduled;
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        final String mac = params.getExtras() != null ? params.getExtras().getString("MAC") : null;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                LiveTracking location = LiveTracker.getLocationRequest(LiveTrackingJobService.this, mac);
                if (location == null) {
                    return false;
                }
                LocationPostRequest request = new LocationPostRequest(LiveTrackingJobService.this, location);
                if (request.makeRequest() == NetworkResultStatus.SUCCESS) {
                    CLog.i(TAG, "posted OK " + location);
                    return false;
                }
                // a rejected post is final; other failures are tried again
                return !(request.getCode() >= 400 && request.getCode() < 500);
            }

            @Override
            protected void onPostExecute(Boolean needsRetry) {
                if (!needsRetry) {
                    setScheduled(false);
                }
                jobFinished(params, needsRetry);
            }
        }.execute();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
