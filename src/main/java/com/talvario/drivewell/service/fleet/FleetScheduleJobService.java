package com.talvario.drivewell.service.fleet;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.RecordingSchedule;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.FirebaseJobSchedulerUtils;
import com.talvario.drivewell.service.appserver.AppServerTask;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.gson.reflect.TypeToken;

/**
 * Fetches the fleet driver's recording schedule from the app server (on a push asking for it),
 * stores it as RECORDING_SCHEDULE_JSON and applies it through FleetScheduleManager.
 */
public class FleetScheduleJobService extends JobService {
    static final String TAG = "FleetScheduleJobService";

    static class ScheduleRequest extends AppServerTask<Object, RecordingSchedule> {
        ScheduleRequest(Context context) {
            super(context, null, null, new TypeToken<RecordingSchedule>() {}.getType());
        }

        @Override
        public String getPath() {
            return "/mobile/v3/get_recording_schedule";
        }

        @Override
        public NetworkResultStatus handleResult(RecordingSchedule schedule) {
            if (schedule == null || schedule.standbyTime == null) {
                return NetworkResultStatus.LOCAL_FAILURE;
            }
            Sp.get(getContext()).edit().putString("RECORDING_SCHEDULE_JSON", getRawBody()).commit();
            return NetworkResultStatus.SUCCESS;
        }

        @Override
        public void handleNetworkError(int statusCode) {
        }

        @Override
        public String getTag() {
            return TAG;
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return fetchNow(FleetScheduleJobService.this);
            }

            @Override
            protected void onPostExecute(Boolean needsRetry) {
                jobFinished(params, needsRetry);
            }
        }.execute();
        return true;
    }

    /**
     * @return true when the fetch should be tried again
     */
    static boolean fetchNow(Context context) {
        ScheduleRequest request = new ScheduleRequest(context);
        NetworkResultStatus status = request.makeRequest();
        CLog.i(TAG, "fetch " + status);
        if (status == NetworkResultStatus.SUCCESS) {
            FleetScheduleManager.get(context).updateSchedule(context);
            return false;
        }
        return !(request.getCode() >= 400 && request.getCode() < 500);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

    public static synchronized void fetch(@NonNull Context context) {
        FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(context);
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                .setService(FleetScheduleJobService.class)
                .setTag(TAG)
                .setRecurring(false)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(Trigger.NOW)
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .build());
    }
}
