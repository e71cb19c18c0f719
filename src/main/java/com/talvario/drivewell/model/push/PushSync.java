package com.talvario.drivewell.model.push;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.service.CLog;

@TargetApi(21)
public abstract class PushSync extends JobService {
    private static final String TAG = "PushSync";

    Model mModel;
    JobParameters mParams;

    private Object mSubscriber;

    boolean mIsBusRegistered;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        CLog.i(TAG, "on start job: " + jobParameters.getJobId());

        Context context = this;
        Sp.get(context);

        mParams = jobParameters;

        // The subscriber is registered before the model starts so its reply on the bus is not
        // missed.
        mSubscriber = getSubscriber();
        BusProvider.getInstance().register(mSubscriber);

        mModel = getModel();

        mIsBusRegistered = true;
        mModel.onStart();                 // will result in a bus message back here

        // The job stays active until endJob calls jobFinished.
        return true /* true: work being done on another thread */;
    }

    abstract Model getModel();
    abstract Object getSubscriber();

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        CLog.i(TAG, "on stop job: " + jobParameters.getJobId());

        releaseJob();

        // Asks the system to run the job again, since it was stopped before a reply arrived.
        return true /* true: this job should be retried */;
    }

    /**
     * Releases the model and bus subscription, then reports completion without a retry.
     */
    void endJob() {
        releaseJob();
        jobFinished(mParams, false /* because we don't need it to reschedule */);
    }

    private void releaseJob() {
        if ( mModel != null ) {
            mModel.onStop();
            mModel = null;
        }
        if ( mIsBusRegistered ) {
            BusProvider.getInstance().unregister(mSubscriber);
            mIsBusRegistered = false;
        }
    }
}
