package com.talvario.drivewell.model.push;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.talvario.drivewell.model.FetchNewResultsModel;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.types.TripListResponse;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

/**
 * Job that pulls the trip list after a push said new results are ready; the answer ends it.
 */
@TargetApi(21)
public class FetchNewResultsJobService extends PushSync {
    private static final String TAG = "FetchNewResultsJobService";
    static final int JOB_DOWNLOAD_NEW_RESULTS = 6224021;

    public static void schedule(Context context) {
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        js.cancel(JOB_DOWNLOAD_NEW_RESULTS);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_DOWNLOAD_NEW_RESULTS,
                new ComponentName(context, FetchNewResultsJobService.class));
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        if (js.schedule(builder.build()) <= 0) {
            CLog.w(TAG, "schedule failed");
        }
    }

    @Override
    Model getModel() {
        return new FetchNewResultsModel(this);
    }

    @Override
    Object getSubscriber() {
        return new Object() {
            @Subscribe
            public void onTripListResponse(TripListResponse response) {
                endJob();
            }
        };
    }
}
