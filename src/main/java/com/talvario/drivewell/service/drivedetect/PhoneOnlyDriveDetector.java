/*
 * Decides when a phone-only drive starts and stops by combining buffered GPS speeds with
 * activity-recognition updates. Each decision is announced as a StartStopTuple on a local
 * broadcast. While no drive is active, a PhoneOnlyDriveDetector2 gate can veto starts, and either
 * the average non-zero speed or the gate's activity verdict leads to startDrive. The active trip
 * is created only by onRecordingLevelChange with HIGH, so isDriveActive becomes true after that
 * call, not after startDrive. During a drive, activity scores accumulate toward an end, and
 * checkInDrive applies battery, GPS, airplane-mode, speed and distance stops. Every start or stop
 * broadcast resets the score and clears the buffer.
 */
package com.talvario.drivewell.service.drivedetect;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.common.BatteryReader;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AirplaneModeChecker;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.ConnectionManager;
import com.talvario.drivewell.service.FlagState;
import com.talvario.drivewell.service.FraudReporter;
import com.talvario.drivewell.service.TelematicsManager;
import com.talvario.drivewell.service.btscan.BtConnectionHandler;
import com.talvario.drivewell.service.fleet.FleetScheduleManager;
import com.talvario.drivewell.service.location.LocationManager2;
import com.talvario.drivewell.service.tuple.BatteryTuple;
import com.talvario.drivewell.service.tuple.DetectedActivityType;
import com.talvario.drivewell.service.tuple.FraudTuple;
import com.talvario.drivewell.service.tuple.Location;
import com.talvario.drivewell.service.tuple.StartStopTuple;
import com.talvario.drivewell.service.tuple.UserActivity;
import com.talvario.drivewell.service.types.Locations;
import com.talvario.drivewell.service.types.PhoneOnlyStartReason;
import com.talvario.drivewell.service.types.PhoneOnlyStopReason;
import com.talvario.drivewell.service.types.PhoneOnlySuppressReason;

import java.util.ArrayList;
import java.util.List;

/**
 * Drive detector that uses only phone GPS speed and user activity signals to start and stop drives.
 */
public class PhoneOnlyDriveDetector extends FlagState {
    private static PhoneOnlyDriveDetector instance;
    private final static String TAG = "PhoneOnlyDriveDetector";

    /**
     * Compared directly with Location.sp. Four consecutive buffered samples above it stop the
     * drive.
     */
    private final static float AIRPLANE_MODE_SPEED_MAX_MPH = 90f;

    private final Context context;
    /**
     * Vetoes starts through shouldSuppress, classifies activity before a drive, and receives every
     * reset message through logEvent.
     */
    private final PhoneOnlyDriveDetector2 suppressionGate;
    private final DriveDetectorConfig config;
    private final Locations locations;

    /**
     * Survives between calls. A GPS-speed start does not overwrite NETLOC, and recordMockDrive
     * leaves MOCK behind. The field is cleared only when the recording level changes to something
     * other than HIGH.
     */
    private PhoneOnlyStartReason startReason;
    /**
     * Running sum of scoreActivity results, floored at 0 and zeroed by resetDetection.
     */
    private float accumulatedScore;
    /**
     * Clock time when the score first entered the ramp band, or -1 when no ramp is under way.
     */
    private long rampStartTime;
    /**
     * Null when no recording is open. isDriveActive also requires it to have no stopReason.
     */
    private PhoneOnlyTrip trip;
    /**
     * Newest first: both stopDrive and recordMockDrive insert at index 0 only after the trip has
     * been stopped.
     */
    private final List<PhoneOnlyTrip> stoppedTrips;
    /**
     * Clock time of the last non-null location, or -1 until one arrives. onRecordingLevelChange
     * also sets it to now.
     */
    private long lastLocationTime;
    private final long gpsCheckIntervalMs;

    private PhoneOnlyDriveDetector(Context context) {
        lastLocationTime = -1;

        accumulatedScore = 0;
        rampStartTime = -1;

        trip = null;
        stoppedTrips = new ArrayList<PhoneOnlyTrip>();
        gpsCheckIntervalMs = 60000;


        this.context = context;
        this.suppressionGate = PhoneOnlyDriveDetector2.getInstance(context);
        this.config = DriveDetectorConfig.getInstance(context);
        // The buffer window comes from config, so the config singleton must already be built, as
        // it is on the line above.
        this.locations = new Locations(config.recentGpsWindowMs);

        assert config.startMonitorThreshold <= config.stopSpeedThreshold;
    }

    /**
     * Synchronized on the class. The Context from the first call is kept, and later arguments are
     * ignored.
     */
    public synchronized static PhoneOnlyDriveDetector getInstance(Context context) {
        if (instance == null) {
            instance = new PhoneOnlyDriveDetector(context);
        }
        return instance;
    }

    /**
     * Runs the in-drive stop checks in a fixed order and returns at the first one that fires: low
     * battery, no recent GPS, airplane mode, sustained excess speed, then a stationary trip.
     * Pruning happens first, so isTooFast reads the buffer after pruning. With no trip, stopDrive
     * only logs an error.
     */
    public void checkInDrive() {
        if (!isFlag()) {
            return;
        }

        locations.prune();

        // Used only in the final log line.
        final boolean sameBtAuto = trip != null && trip.isSameBtAuto(BtConnectionHandler.getInstance(context).getMacAddress());

        final BatteryTuple batteryTuple = BatteryReader.read(context);
        if (!BatteryReader.isBatteryOkToRecordDrive(batteryTuple)) {
            FraudReporter.record(batteryTuple);
            FraudReporter.record(new FraudTuple(FraudTuple.FraudEvent.LOW_BATTERY, "" + batteryTuple.level));
            CLog.i(TAG, "inDriveChecks", "stopping drive due low battery/power save");
            stopDrive(PhoneOnlyStopReason.LOW_BATTERY);
            return;
        }
        if (!hasRecentGps()) {
            stopDrive(PhoneOnlyStopReason.NO_LOCATION);
            return;
        }
        if (AirplaneModeChecker.isAirplaneModeOn(context)) {
            CLog.i(TAG, "inDriveChecks", "stopping drive due to airplane mode");
            stopDrive(PhoneOnlyStopReason.AIRPLANE_MODE);
            return;
        }

        if (isTooFast()) {
            stopDrive(PhoneOnlyStopReason.TOO_FAST);
            return;
        }
        if (exceedsDistance()) {
            stopDrive(PhoneOnlyStopReason.DISTANCE);
            return;
        }

        CLog.di(TAG, "inDriveChecks", "recently received location or drive recently started. BtAuto=" + sameBtAuto);
    }

    /**
     * With the default 300000 ms, a location 310 s old gives an elapsed time of 310000, which is
     * not below the limit, so the drive stops. While lastLocationTime is still -1, elapsed equals
     * now + 1.
     */
    private boolean hasRecentGps() {
        if (config.stopIfNoLocationMs <= 0) {
            return true; // feature disabled
        }

        long now = Clock.now();
        long elapsed = now - lastLocationTime;
        boolean gotRecentGps = elapsed < config.stopIfNoLocationMs;
        if (gotRecentGps) {
            return true;
        } else {
            CLog.i(TAG, "receivedRecentGps: no location for " + (elapsed / 1000) + "s so stopping drive");
            return false;
        }
    }

    /**
     * Needs more than three buffered samples. It returns true on the fourth consecutive sample
     * above the ceiling, and any slower sample restarts the run, so the sequence 95, 95, 95, 40,
     * 95 never triggers.
     */
    private boolean isTooFast() {
        if (locations.size() <= 3) {
            return false;
        }

        // counts consecutive locations above the speed limit
        int count = 0;
        for (Location l : locations.get()) {
            if (l.sp > AIRPLANE_MODE_SPEED_MAX_MPH) { // too fast
                ++count;
                if (count > 3) {
                    CLog.i(TAG, "airplaneSpeedCount= " + count + " - stopping");
                    return true;
                }

            } else {
                count = 0;
            }
        }

        return false;
    }

    /**
     * A non-positive distance setting or a missing trip disables the check. Otherwise the result
     * comes from trip.isStationary with the config.
     */
    private boolean exceedsDistance() {
        if (config.stopRecentDistanceMeters <= 0) {
            return false;
        }

        if (trip == null) {
            return false;
        }

        return trip.isStationary(config);
    }

    public boolean isDriveActive() {
        if (trip == null) {
            return false;
        } else {
            return trip.stopReason == null;
        }
    }

    /**
     * A null location still reaches processLocation, which handles it as a lost location. Only
     * non-null locations refresh lastLocationTime and enter the buffer.
     */
    public void onLocation(Location location) {
        if (!isFlag()) {
            return;
        }

        long now = Clock.now();
        if (location != null) {
            lastLocationTime = now;
            locations.add(location);
        }
        processLocation(location);
    }

    /**
     * Goes through onLocation with null, so a loss follows the same path as an update.
     */
    public void onLocationLost() {
        if (!isFlag()) {
            return;
        }
        onLocation(null);
    }

    public void onUserActivity(UserActivity userActivity) {
        if (!isFlag()) {
            return;
        }

        locations.prune();

        // Null, missing or empty activity lists are dropped before any gate call or scoring.
        if (userActivity == null || userActivity.activities == null || userActivity.activities.size() == 0) {
            CLog.i(TAG, "No activites in tuple, ignoring");
            return;
        }
        processUserActivity(userActivity);
    }

    /**
     * Before a drive, the gate may veto. Otherwise a start needs at least startMonitorNonzeroCount
     * non-zero speeds averaging at least startMonitorGpsSpeed. A lost location that does not meet
     * this records a mock trip and sends GPS_SPEED_BURST to the gate. During a drive, each
     * non-null location is appended to the trip.
     */
    private void processLocation(Location location) {
        if (!isDriveActive()) {
            PhoneOnlySuppressReason reason = suppressionGate.shouldSuppress();
            if (reason != null) {
                CLog.i(TAG, "processNewLocationInput: suppress " + reason);
                return;
            }

            // waiting
            boolean inDriveGpsSpeed = check(config.startMonitorGpsSpeed, config.startMonitorNonzeroCount, 2) == 0;
            if (inDriveGpsSpeed) {
                CLog.i(TAG, "processNewLocationInput: starting");
                if (startReason != PhoneOnlyStartReason.NETLOC) { // keep NETLOC as the start reason if already set
                    startReason = PhoneOnlyStartReason.GPS_SPEED;
                }
                startDrive(startReason);
            } else if (location == null) {
                recordMockDrive(PhoneOnlyStopReason.GPS_SPEED_BURST);
                logEvent("GPS_SPEED_BURST");
            }
        } else {
            if (location != null) {
                trip.addLocation(location);
            }
        }
    }

    /**
     * Before a drive, only gate results 0 and 1 consult shouldSuppress, and other values do
     * nothing here. On 0 a drive starts. On 1 a GPS burst begins so that speeds can be gathered.
     * During a drive, a scoreActivity result of 2 stops the drive unless TelematicsManager reports
     * a driving transition. Any other outcome with IN_VEHICLE as the top activity stamps
     * trip.lastDrivingTs.
     */
    private void processUserActivity(@NonNull UserActivity userActivity) {
        if (!isDriveActive()) {
            int activityResult = suppressionGate.onUserActivity(TAG, userActivity);

            if (activityResult == 0 || activityResult == 1) {
                PhoneOnlySuppressReason reason = suppressionGate.shouldSuppress();
                if (reason != null) {
                    CLog.i(TAG, "processNewUserActivityInput: " + reason);
                    return;
                }
            }

            if (activityResult == 0) {
                LocationManager2 locationManager = LocationManager2.getInstance(context);
                // With no burst running the activity alone is enough. During a burst, the start
                // waits unless the buffered speeds already qualify.
                if (!locationManager.isInBurst() || check(config.startMonitorGpsSpeed, config.startMonitorNonzeroCount, 2) == 0) {
                    CLog.i(TAG, "processNewUserActivityInput: starting");
                    startReason = PhoneOnlyStartReason.USER_ACTIVITY;

                    startDrive(startReason);
                } else {
                    CLog.i(TAG, "processNewUserActivityInput: waiting for GPS burst to finish");
                }
            } else if (activityResult == 1) {
                CLog.i(TAG, "processNewUserActivityInput: ambiguous " + userActivity);
                LocationManager2.getInstance(context).startGpsBurst(false);
            }
        } else {
            // in drive
            int detectDriveStopResult = scoreActivity(userActivity);
            if (detectDriveStopResult == 2 && !TelematicsManager.isEnteredDrivingTransition()) {
                CLog.i(TAG, "processNewUserActivityInput: stopping");
                stopDrive(PhoneOnlyStopReason.USER_ACTIVITY);
            } else if (userActivity.maxType == DetectedActivityType.IN_VEHICLE) {
                // note the last time the activity said the user is in a vehicle
                trip.lastDrivingTs = Clock.now();
            }
        }
    }

    /**
     * A trip that already has a stop reason is neither stopped again nor re-added to stoppedTrips,
     * but the stop is still broadcast and the field is cleared. The tuple reads the trip's phantom
     * flag after recordTripStop has run.
     */
    private void stopDrive(PhoneOnlyStopReason phoneOnlyStopReason) {
        PhoneOnlyTrip currentTrip = trip;
        if (currentTrip == null) {
            CLog.e(TAG, "notifyAutoStop: no known trip");
            return;
        } else if (currentTrip.stopReason != null) {
            CLog.e(TAG, "notifyAutoStop: existing trip already stopped");
        } else {
            recordTripStop(currentTrip, phoneOnlyStopReason);
            // Added after stop(), so the trip's own stop logic receives only earlier trips.
            stoppedTrips.add(0, currentTrip);
        }

        final StartStopTuple tuple = StartStopTuple.getAutomaticStop(currentTrip.phantom, phoneOnlyStopReason);
        broadcastStartStop(tuple);
        // Cleared last, so isDriveActive stays false until the next HIGH recording level.
        trip = null;
    }

    /**
     * Stamps the current WiFi BSSID, stops the trip against config and earlier trips, then saves
     * it through Sp under one key, for real and mock trips alike.
     */
    private void recordTripStop(PhoneOnlyTrip currentTrip, PhoneOnlyStopReason phoneOnlyStopReason) {
        {
            String wifiSsid = ConnectionManager.get(context).getWiFiBssid();
            currentTrip.setWiFiBssid(wifiSsid);
        }

        currentTrip.stop(phoneOnlyStopReason, config, stoppedTrips);
        Sp.save("PREVIOUS_PHONE_ONLY_TRIP", currentTrip, PhoneOnlyTrip.class, TAG);

        CLog.i(TAG, "stopTrip " + currentTrip);
    }

    /**
     * Returns false when the flag is off, airplane mode is on, a fleet user is off duty, or the
     * battery check fails. The airplane and off-duty refusals also reset detection through
     * abortDrive; the battery refusal does not. On success it only broadcasts the start.
     */
    public boolean startDrive(PhoneOnlyStartReason startReason) {
        if (!isFlag()) {
            return false;
        }

        if (AirplaneModeChecker.isAirplaneModeOn(context)) {
            abortDrive("AIRPLANE_MODE");
            CLog.i(TAG, "notifyAutoStart: not starting drive due to airplane mode");
            return false;
        }

        boolean fleetUser = AppConfiguration.getConfiguration(context).isFleetUser();
        if (fleetUser) {
            FleetScheduleManager scheduleManager = FleetScheduleManager.get(context);
            boolean offDuty = scheduleManager.isOffDuty();
            if (offDuty) {
                abortDrive("FLEET_STANDBY");
                CLog.i(TAG, "notifyAutoStart: not starting drive because off duty");
                return false;
            }
        }

        BatteryTuple batteryTuple = BatteryReader.read(context);
        if (BatteryReader.isBatteryOkToRecordDrive(batteryTuple)) {
            FraudReporter.record(batteryTuple);

            // The field keeps the first reason it was given, while the broadcast always carries
            // the argument.
            if (this.startReason == null) {
                this.startReason = startReason;
            }
            StartStopTuple tuple = StartStopTuple.getAutomaticStart(startReason);
            broadcastStartStop(tuple);
        } else {
            CLog.i(TAG, "notifyAutoStart: Low battery/power save");
            return false;
        }
        return true;
    }

    /**
     * Every start or stop broadcast first zeroes the score, empties the buffer and sends
     * START_STOP to the gate.
     */
    private void broadcastStartStop(StartStopTuple tuple) {
        abortDrive("START_STOP");
        Intent intent = new Intent("com.talvario.action.START_STOP_CHANGE");
        intent.putExtra("com.talvario.extra.START_STOP_CHANGE", tuple);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Resets detection on a recording level change; opens a new trip when the level is HIGH and
     * clears the start reason otherwise.
     *
     * @param recordingLevel
     */
    public void onRecordingLevelChange(RecordingLevel recordingLevel) {
        if (!isFlag()) {
            return;
        }

        // Runs on every level change, so scores and samples from before the change do not carry
        // over.
        abortDrive("START_STOP_EXT");

        // Gives the new state a full stopIfNoLocationMs before checkInDrive can stop for missing
        // GPS.
        lastLocationTime = Clock.now();

        if (recordingLevel == RecordingLevel.HIGH) {
            // The trip records whatever startReason holds at this moment.
            trip = new PhoneOnlyTrip(startReason, ConnectionManager.get(context).getWiFiBssid(), BtConnectionHandler.getInstance(context).getMacAddress());
        } else {
            startReason = null;
        }
    }

    /**
     * Does nothing unless allowMockPhantoms is set. It builds a trip with the MOCK reason and no
     * Bluetooth address, stops it at once with the given reason, and files it newest-first like a
     * real stop. MOCK then stays in startReason until a GPS or activity start overwrites it.
     */
    private void recordMockDrive(PhoneOnlyStopReason reason) {
        if (!config.allowMockPhantoms) {
            return;
        }

        startReason = PhoneOnlyStartReason.MOCK;
        PhoneOnlyTrip mockTrip = new PhoneOnlyTrip(startReason, ConnectionManager.get(context).getWiFiBssid(), null);
        recordTripStop(mockTrip, reason);
        stoppedTrips.add(0, mockTrip);

        trip = null;
    }

    /**
     * @param userActivity is the next step to analyze for drive detection
     * @return 0 means still in vehicle
     * 1 means transition to out of vehicle (possible drive end)
     * 2 means trigger drive end
     */
    private int scoreActivity(UserActivity userActivity) {
        // With defaults, in-vehicle 5 and ON_FOOT at 80 give 100 - 5 - 90 + 80 * 0.8 = 69. A top
        // IN_VEHICLE reading at 100 adds no weight and gives -90.
        float score = 100f - userActivity.inVehicleConfidence - config.driveEndBaseline;

        DetectedActivityType maxType = userActivity.maxType;
        float maxConfidence = userActivity.maxConfidence;
        if (maxType == DetectedActivityType.STILL) {
            if (maxConfidence >= config.stillZThreshold) {
                score += (maxConfidence - config.stillZThreshold) * config.stillUpWeight;
            } else {
                score += (config.stillZThreshold - maxConfidence) * config.stillDownWeight;
            }
        } else if (maxType == DetectedActivityType.ON_FOOT ||
                maxType == DetectedActivityType.RUNNING ||
                maxType == DetectedActivityType.WALKING) {
            score += maxConfidence * config.onFootWeight;
        } else if (maxType == DetectedActivityType.ON_BICYCLE) {
            score += maxConfidence * config.onBicycleWeight;
        } else if (maxType == DetectedActivityType.TILTING) {
            score += maxConfidence * config.tiltingWeight;
        } else if (maxType == DetectedActivityType.UNKNOWN) {
            score += maxConfidence * config.unknownWeight;
        }

        accumulatedScore += score;

        // The floor stops long in-vehicle stretches from banking credit against a later end.
        if (accumulatedScore < 0) {
            accumulatedScore = 0;
        }

        long now = Clock.now();
        // Three walking updates of 69 give 69 (the ramp starts and 1 is returned), then 138 (1),
        // then 207, which crosses 150. If the ramp began more than trafficRampThreshold ago, GPS
        // decides: a check result of 2 ends the drive, otherwise the score resets as traffic. A
        // quicker climb ends the drive at once.
        if (accumulatedScore >= config.driveEndThreshold) {
            // A score that jumps past the end threshold in a single update has rampStartTime -1,
            // so it skips the traffic check and returns 2.
            if (rampStartTime != -1 && (now - rampStartTime) > config.trafficRampThreshold) {
                // slow ramp: only keep driving if GPS speed says we are moving in traffic
                if (check(config.trafficGpsSpeed, config.trafficNonzeroCount, 0) == 2) {
                    return 2;
                }
                CLog.i(TAG, "detectDriveStop: in traffic");
                resetDetection();
                return 0;
            }
            CLog.i(TAG, "detectDriveStop: fast s_stop ramp up in " + (now - rampStartTime) + " (ms)");
            return 2;
        } else if (accumulatedScore >= config.driveStartThreshold) {
            if (rampStartTime == -1) {
                rampStartTime = now;
            }
            return 1;
        }

        // Falling below the band cancels the ramp, so the next climb is timed from scratch.
        rampStartTime = -1;
        return 0;
    }

    /**
     * Averages the non-zero GPS speeds of the recent locations.
     *
     * @return 0 if there are enough non-zero speeds and their average reaches minSpeed, else 2;
     * the details are logged only when the result differs from expected
     */
    private int check(float minSpeed, int window, int expected) {
        // Zero speeds are left out of both the sum and the count. Speeds 0, 4, 5, 0, 6 with window
        // 3 give three non-zero samples averaging 5, so a minSpeed of 3 returns 0. With only two
        // non-zero samples the result is 2 whatever their speed. Only 0 or 2 is ever returned;
        // expected just limits logging.
        int lSize = locations.size();
        int i = 0;
        float sum = 0.0f;
        for (Location location : locations.get()) {
            float currSpeed = location.sp;
            if (currSpeed != 0.0) {
                sum += currSpeed;
                i++;
            }
        }
        int ret = 2;
        String out;
        if (i < window) {
            out = "nonz: " + i + "/" + lSize;
        } else {
            float out2 = sum / i;
            out = "nona: " + out2 + " " + sum + " " + i + " " + lSize;
            if (out2 >= minSpeed) {
                ret = 0;
            }
        }
        if (expected != ret) {
            CLog.i(TAG, out);
        }
        return ret;
    }

    /**
     * Sends msg to the gate, zeroes the score and ramp, and empties the location buffer, so any
     * later speed check has to work from newly buffered samples.
     */
    void abortDrive(@NonNull String msg) {
        logEvent(msg);
        resetDetection();
        locations.clear();
    }

    private void logEvent(@NonNull String msg) {
        suppressionGate.reset(TAG, msg);
    }

    private void resetDetection() {
        accumulatedScore = 0;
        rampStartTime = -1;
    }

}
