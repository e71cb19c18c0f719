/*
 * Lets developer test code start and stop the recording service and simulate trip starts and stops
 * by sending intents, through AutoStartReceiver for service launch and local broadcasts for
 * everything else, instead of calling the service directly. Each public trip method first runs
 * checkState, which throws CmtRuntimeException unless the developer preference is on and
 * CmtService is running, so startService must come first. Problems with runtime conditions, such
 * as the wrong detector, a trip already running or no trip to stop, only show a toast and return.
 * TAG trips are sent as a tag broadcast carrying a fixed MAC address and trip number. MANUAL and
 * AUTOMATIC trips send a StartStopTuple on the START_STOP_CHANGE action.
 */
package com.talvario.drivewell.datamodel;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.api.CmtRuntimeException;
import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.AutoStartReceiver;
import com.talvario.drivewell.service.TelematicsManager;
import com.talvario.drivewell.service.tuple.StartStopTuple;
import com.talvario.drivewell.service.types.PhoneOnlyStartReason;

public class MockTripManager {
    private static final String TAG = "MockTripManager";
    private final Context mContext;

    /**
     * Lazily created singleton; the context passed to the first get call builds it, and contexts
     * passed later are ignored.
     */
    private static MockTripManager sMockTripManager;
    final private AppConfiguration mConfig;
    public synchronized static MockTripManager get(Context context) {
        if (sMockTripManager == null) {
            sMockTripManager = new MockTripManager(context);
        }
        return sMockTripManager;
    }

    private MockTripManager(Context context) {
        mConfig = AppConfiguration.getConfiguration(context);
        // Keeps the application context, which lives as long as the process, rather than whatever
        // context the caller passed in.
        mContext = context.getApplicationContext();
    }

    /**
     * Simulates a 'startService' call.
     */
    public synchronized void startService() {
        // Guard so a second launch is not requested while the service is already up.
        if (CmtService.isRunning()) {
            CmtService.toast(mContext, "Service is already running", false);
            return;
        }

        Intent launch = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED");
        // Passes a fixed belief value of 2 along with the start-detected action.
        launch.putExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", 2);

        AutoStartReceiver.launchService(mContext, launch);
    }

    /**
     * Simulates a 'stopService' call.
     */
    public synchronized void stopService() {
        if (!CmtService.isRunning()) {
            CmtService.toast(mContext, "Service is not running", false);
            return;
        }

        if (TelematicsManager.isInDrive()) {
            // Stopping is still allowed mid-trip; the user only gets a warning.
            CmtService.toast(mContext, "Warning: stopping Service while recording a trip", false);
        }

        Intent stop = new Intent("com.talvario.action.ACTION_STOP_SERVICE");
        // The force flag goes out as a local broadcast, so only receivers registered in this
        // process see the stop request.
        stop.putExtra("com.talvario.extra.FORCE_STOP_SERVICE", true);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(stop);
    }

    /**
     * Manual start whose note travels inside the canned start tuple built in startMockDrive.
     */
    public synchronized void startDriveManually(String note) {
        checkState();
        startMockDrive(DriveStartStopMethod.MANUAL, note);
    }

    public synchronized void stopDriveManually() {
        checkState();
        stopMockDrive(DriveStartStopMethod.MANUAL);
    }

    /**
     * Simulates a trip start.
     */
    public synchronized void startMockDrive(DriveStartStopMethod startStopMethod) {
        checkState();
        // Trips started through this entry point carry no note.
        startMockDrive(startStopMethod,null);
    }

    /**
     * Does not call checkState itself, so every caller must have done so already.
     */
    private void startMockDrive(DriveStartStopMethod startStopMethod, String note) {

        // Any method other than these three is a programming error and throws, unlike the soft
        // toast-and-return checks below.
        if (startStopMethod != DriveStartStopMethod.MANUAL && startStopMethod != DriveStartStopMethod.AUTOMATIC && startStopMethod != DriveStartStopMethod.TAG) {
            throw new CmtRuntimeException("Mock drive must be MANUAL, AUTOMATIC, or TAG.");
        }

        // In this else-if chain, AUTOMATIC needs the PHONE_ONLY detector and TAG needs the TAG
        // detector. A method that passes its own detector check then also needs drive detection to
        // be active.
        if (startStopMethod == DriveStartStopMethod.AUTOMATIC && (mConfig.getActiveDriveDetector() != DriveDetectorType.PHONE_ONLY)) {
            CmtService.toast(mContext, "Phone-only trip detector not enabled", false);
            return;
        } else if (startStopMethod == DriveStartStopMethod.TAG && (mConfig.getActiveDriveDetector() != DriveDetectorType.TAG)) {
            CmtService.toast(mContext, "Tag trip detector not enabled", false);
            return;
        } else if (!mConfig.isDriveDetectionActive()) {
            CmtService.toast(mContext, "Drive detection is not active", false);
            return;
        }

        // Refuses to start a second trip on top of one already recording.
        if (TelematicsManager.isInDrive()) {
            CmtService.toast(mContext, "Trip already in process", false);
            return;
        }

        if (startStopMethod == DriveStartStopMethod.TAG) {
            mockTagBroadcastStartStopDrive(RecordingLevel.HIGH);
        } else {
            // AUTOMATIC sends an automatic start with reason TEST. MANUAL sends a canned start
            // that carries the note.
            broadcastStartStopDrive(startStopMethod == DriveStartStopMethod.AUTOMATIC ? StartStopTuple.getAutomaticStart(PhoneOnlyStartReason.TEST) :
                    StartStopTuple.getCannedStart(startStopMethod, note));
        }
    }

    private void broadcastStopDrive(DriveStartStopMethod startStopMethod) {
        broadcastStartStopDrive(StartStopTuple.getStop(startStopMethod));
    }

    private void broadcastStartStopDrive(StartStopTuple startStopTuple) {
        Intent intent = new Intent("com.talvario.action.START_STOP_CHANGE");
        intent.putExtra("com.talvario.extra.START_STOP_CHANGE", startStopTuple);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void mockTagBroadcastStartStopDrive(RecordingLevel levelOfRecording) {
        // HIGH maps to a TAG start tuple and any other level to a TAG stop tuple. This is how
        // startMockDrive (HIGH) and stopMockDrive (LOW) share one sender.
        StartStopTuple startStopTuple = (levelOfRecording == RecordingLevel.HIGH) ?
                StartStopTuple.getStart(DriveStartStopMethod.TAG) :
                StartStopTuple.getStop(DriveStartStopMethod.TAG);

        Intent intent = new Intent("com.talvario.action.START_STOP_CHANGE");
        intent.putExtra("com.talvario.extra.START_STOP_CHANGE", startStopTuple);
        // Fixed mock tag identity sent with every simulated tag start and stop.
        intent.putExtra("com.talvario.extra.START_STOP_CHANGE_TAG_MAC_ADDRESS", "mock-tag-1234");
        intent.putExtra("com.talvario.extra.START_STOP_CHANGE_TAG_TRIP_NUMBER", 1);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Simulates a trip stop. Only shows a toast if no trip is in process.
     */
    public void stopMockDrive(DriveStartStopMethod startStopMethod) {
        checkState();

        if (startStopMethod != DriveStartStopMethod.MANUAL && startStopMethod != DriveStartStopMethod.AUTOMATIC && startStopMethod != DriveStartStopMethod.TAG) {
            throw new CmtRuntimeException("Mock drive must be MANUAL, AUTOMATIC, or TAG.");
        }

        // Nothing to stop, so the user gets a toast instead of an exception.
        if (!TelematicsManager.isInDrive()) {
            CmtService.toast(mContext, "No trip is in process", false);
            return;
        }

        if (startStopMethod == DriveStartStopMethod.TAG) {
            // LOW makes mockTagBroadcastStartStopDrive send the TAG stop tuple.
            mockTagBroadcastStartStopDrive(RecordingLevel.LOW);
        } else {
            broadcastStopDrive(startStopMethod);
        }
    }

    private void checkState() {
        // Reads the developer preference, falling back to the configured default when it was never
        // set.
        if (!AppConfiguration.getBooleanPreference(Sp.get(), "allow_developers_to_start_trips_for_testing", AppConfiguration.PREF_ALLOW_DEVELOPERS_TO_START_TRIPS_FOR_TESTING_DEFAULT)) {
            throw new CmtRuntimeException("Developer setting to allow mock trips must be enabled");
        }

        // Trip intents need a running service to receive them.
        if (!CmtService.isRunning()) {
            throw new CmtRuntimeException("Service must be running before mock trips can be started or stopped");
        }
    }

}
