package com.talvario.drivewell.service;

import android.content.Context;

import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.tuple.FraudTuple;
import com.talvario.drivewell.service.tuple.StartStopTuple;

/**
 * Handles a drive that was left unfinished because recording had previously been interrupted.
 * A restartable drive is kept and scheduled to be ended later; any other drive is closed
 * right away with an interrupted stop event.
 */
public class InterruptedDriveRecovery {
    /**
     * The application context is kept, so the singleton holds no Activity.
     */
    private final Context appContext;

    /**
     * Set under the instance lock on the first call. Recovery runs at most once per process, even
     * if that call found no drive.
     */
    private boolean started = false;
    private static InterruptedDriveRecovery instance;

    private InterruptedDriveRecovery(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static synchronized InterruptedDriveRecovery getInstance(Context context){
        if (instance == null) {
            instance = new InterruptedDriveRecovery(context);
        }
        return instance;
    }

    public synchronized void recoverInterruptedDrive() {
        if(started) {
            return;
        }
        started = true;

        DriveDb driveDb = DriveDb.get(this.appContext);
        DriveRecord pendingTrip = driveDb.getInterruptedDrive();
        if(pendingTrip != null) {
            // Record that the drive was interrupted.
            FraudReporter.report(FraudTuple.FraudEvent.TRIP_INTERRUPTED);
            if (pendingTrip.isRestartable()) {
                // The preference is in minutes and multiplied by 60. The default of 10 gives a 600
                // second window.
                int maxTripRestartWindowSeconds = AppConfiguration.getPreferenceAsPositiveInteger(
                        Sp.get(),
                        10,
                        "is_restartable_max_minutes",
                        "10") * 60;

                // A restartable drive is cleaned up and then ended by the job unless it is
                // restarted first.
                driveDb.cleanPendingTable(pendingTrip);
                EndInterruptedTripJobService.schedule(this.appContext, pendingTrip.driveId, maxTripRestartWindowSeconds);
            } else {

                driveDb.cleanPendingTable(null);
                FraudReporter.report(StartStopTuple.getInterruptedStop(pendingTrip.driveId));

            }
        }
    }
}
