package com.talvario.drivewell.service;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.service.tuple.StartStopTuple;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;

/**
 * Ends an interrupted drive that was kept for a restart (InterruptedDriveRecovery) once its
 * restart window has passed without the drive being restarted (DriveManager cancels the job).
 */
public class EndInterruptedTripJobService extends JobService {
    private static final String TAG = "EndInterruptedTripJobService";
    private static final String DRIVE_ID = "drive_id";

    @Override
    public boolean onStartJob(JobParameters params) {
        CmtService.init(this, TAG, "onStartJob");
        String driveId = params.getExtras().getString(DRIVE_ID);
        DriveDb driveDb = DriveDb.get(this);
        DriveRecord pendingTrip = driveDb.getInterruptedDrive();
        if (pendingTrip != null && pendingTrip.driveId.equals(driveId) && !TelematicsManager.isInDrive()) {
            CLog.i(TAG, "ending " + pendingTrip);
            driveDb.cleanPendingTable(null);
            FraudReporter.report(StartStopTuple.getInterruptedStop(driveId));
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    private static String getTag(String driveId) {
        return TAG + "-" + driveId;
    }

    public static void schedule(@NonNull Context context, @NonNull String driveId, int seconds) {
        CLog.i(TAG, "schedule " + driveId + " in " + seconds + " s");
        Bundle extras = new Bundle();
        extras.putString(DRIVE_ID, driveId);
        FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(context);
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                .setService(EndInterruptedTripJobService.class)
                .setTag(getTag(driveId))
                .setRecurring(false)
                .setLifetime(Lifetime.FOREVER)
                .setReplaceCurrent(true)
                .setTrigger(Trigger.executionWindow(seconds, seconds + 60))
                .setExtras(extras)
                .build());
    }

    public static void cancel(@NonNull Context context, @NonNull String driveId) {
        FirebaseJobSchedulerUtils.get(context).cancel(getTag(driveId));
    }
}
