/*
 * Keeps a singleton score for phone-only drive detection and turns activity-recognition samples
 * and geo updates into a state of 0, 1 or 2. onUserActivity() and onGeoUpdate() each add a
 * weighted change to the stored score and in-vehicle count, classify the result, and pass it to
 * update(). update() caps and stores the values and logs any transitions. shouldSuppress()
 * separately inspects the previous phone-only trip saved in shared prefs, and clearPreviousTrip()
 * deletes it.
 */
package com.talvario.drivewell.service.drivedetect;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.ConnectionManager;
import com.talvario.drivewell.service.tuple.DetectedActivityType;
import com.talvario.drivewell.service.tuple.UserActivity;
import com.talvario.drivewell.service.types.PhoneOnlySuppressReason;

public class PhoneOnlyDriveDetector2 {

    private static PhoneOnlyDriveDetector2 sInstance;

    private final SharedPreferences prefs;

    private final DriveDetectorConfig config;


    private final ConnectionManager connectionManager;

    private UserActivity lastActivity = null;



    private long lastGeoTime = 0;

    /**
     * Kept between 0 and config.stopSpeedThreshold by onUserActivity() and update().
     */
    private float score = 0; //internal score for start/stop decisions

    /**
     * Capped at config.minInVehicleCount by update(), and never made negative by onUserActivity().
     */
    private int inVehicleCount = 0;

    /**
     * Starts at 2, the same low-score state that reset() restores.
     */
    private int state = 2;

    private PhoneOnlyDriveDetector2(@NonNull Context context) {
        prefs = Sp.get(context);
        config = DriveDetectorConfig.getInstance(context);
        connectionManager = ConnectionManager.get(context);
    }

    public static synchronized PhoneOnlyDriveDetector2 getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PhoneOnlyDriveDetector2(context);
        }
        return sInstance;
    }

    public synchronized int onUserActivity(@NonNull String bid, @NonNull UserActivity userActivity) {
        if(lastActivity != null && lastActivity.isDuplicate(userActivity)) {
            return getState(); //all the numbers and state will be same as last time, no need to recompute
        }
        lastActivity = userActivity;
        float score = getScore();
        int inVehicleCount = getInVehicleCount();
        // Example: confidence 70 with stopBurstWindowSec 10 adds 60, while confidence 0 subtracts
        // 10.
        float weightedScoreChange = userActivity.inVehicleConfidence - config.stopBurstWindowSec; //allow slight score reduction even if an in-vehicle sample
        if (userActivity.maxType == DetectedActivityType.IN_VEHICLE) {
            ++inVehicleCount;
        } else {
            --inVehicleCount;
            if (inVehicleCount < 0) {
                inVehicleCount = 0;
            }
        }

        score += weightedScoreChange;
        if (score < 0) {
            score = 0;
        }

        // Classification uses the uncapped values. For example, with minInVehicleCount 3 a count
        // of 4 still classifies and is stored as 3.
        int newStatus = classify(score, inVehicleCount, userActivity.maxType);

        update(score, inVehicleCount, newStatus, "ua", userActivity, bid);
        return newStatus;
    }

    // returns 0 when confidently in a vehicle, 2 when the score is low, else 1
    private int classify(float score, int inVehicleCount, DetectedActivityType type) {
        if (score >= config.stopSpeedThreshold) {
            if(type == DetectedActivityType.IN_VEHICLE && inVehicleCount >= config.minInVehicleCount){
                return 0;
            }
            return 1;
        } else if(score >= config.startMonitorThreshold){
            return 1;
        } else {
            return 2;
        }
    }

    public synchronized int onGeoUpdate(@NonNull String bid) {
        long now = System.currentTimeMillis();
        // Updates less than 15 s apart are ignored. Math.abs also ignores updates stamped up to 15
        // s before the previous one.
        if (lastGeoTime > 0 && Math.abs(now - lastGeoTime) < 15000 ) {
            return getState(); //not enough time between updates, no need to recompute
        }
        lastGeoTime = now;
        float score = getScore();
        int inVehicleCount = getInVehicleCount();
        // Each accepted geo update counts as an in-vehicle signal of fixed strength. Unlike
        // onUserActivity(), the score is not floored at zero before classification, and the
        // in-vehicle count is left unchanged.
        float weightedScoreChange = config.geoexitDrivingConfidence - config.stopBurstWindowSec; //allow slight score reduction even if an in-vehicle sample
        score += weightedScoreChange;
        int newStatus = classify(score, inVehicleCount, DetectedActivityType.IN_VEHICLE);
        update(score, inVehicleCount, newStatus, "geo", null, bid);
        return newStatus;
    }

    public synchronized void reset(@NonNull String bid, @NonNull String debugInfo) {
        update(0, 0, 2, "reset "+debugInfo, null, bid);
    }

    private float getScore() {
        return score;
    }

    private int getInVehicleCount() {
        return inVehicleCount;
    }

    /**
     * Every caller passes through here, so the caps below define the stored ranges. The log line
     * shows old->new for score, count and state.
     */
    private void update(float score, int inVehicleCount, int state_, String type, UserActivity ua, @NonNull String bid) {
        if (score > config.stopSpeedThreshold) {
            score = config.stopSpeedThreshold;
        }
        if (inVehicleCount > config.minInVehicleCount) {
            inVehicleCount = config.minInVehicleCount;
        }

        boolean change = false;

        float oldScore = this.score;
        if (this.score != score) {
            this.score = score;
            change = true;
        }

        int oldInVehicleCount = this.inVehicleCount;
        if (this.inVehicleCount != inVehicleCount) {
            this.inVehicleCount = inVehicleCount;
            change = true;
        }
        int oldState = this.state;
        if (this.state != state_) {
            this.state = state_;
            change = true;
        }

        String s = type + " s:" + oldScore + "->" + score
                + " c:" + oldInVehicleCount + "->" + inVehicleCount
                + " b:" + oldState + "->" + state_
                + (ua != null ? " ua=" + ua : "");

        if (!change) {
            return; // nothing changed, no need to log it
        }

        // ignore these repeated resets
        if(oldScore < 10 && score < 10 && oldInVehicleCount < 1 && inVehicleCount < 1 && state_==2 && oldState == 2) {
            return;
        }
        CLog.i(bid, s);
    }

    synchronized int getState() {
        return state;
    }


    public synchronized PhoneOnlySuppressReason shouldSuppress() {
        // The trip is read from the same prefs key that clearPreviousTrip() removes.
        PhoneOnlyTrip previousTrip = Sp.load("PREVIOUS_PHONE_ONLY_TRIP", PhoneOnlyTrip.class, "PhoneOnlyDriveDetector");
        if (previousTrip == null || previousTrip.startTime == 0) {
            CLog.di("PhoneOnlyDriveDetector", "shouldSuppress", "no recent trip found");
            return null;
        }
        // getDuration() measures from the saved trip's start to now, so any trip that started over
        // 24 h ago is discarded.
        if (previousTrip.getDuration() > 86400000L) {
            CLog.i("PhoneOnlyDriveDetector", "shouldSuppress", "tossing stale recent trip " + previousTrip.getDuration());
            clearPreviousTrip("STALE");
            return null;
        }

        // When Wi-Fi suppression is enabled and a BSSID was recorded, the Wi-Fi result decides
        // alone. A different network clears the trip, so the phantom check below is skipped.
        if (config.suppressOnUnchangedWifi && previousTrip.hasWifiBssid()) {
            if (previousTrip.isSameWiFiBssid(connectionManager.getWiFiBssid())) {
                CLog.di("PhoneOnlyDriveDetector", "shouldSuppress", "net");
                return PhoneOnlySuppressReason.NET;
            }
            clearPreviousTrip("WIFI_CHANGED");
            return null;
        }

        if (previousTrip.phantom) {
            CLog.di("PhoneOnlyDriveDetector", "shouldSuppress", "phantom");
            return PhoneOnlySuppressReason.PHANTOM;
        }

        return null;
    }

    public synchronized void clearPreviousTrip(@NonNull String reason) {
        if(prefs.contains("PREVIOUS_PHONE_ONLY_TRIP")) {
            CLog.i("PhoneOnlyDriveDetector", "clearPreviousTrip", reason);
            prefs.edit().remove("PREVIOUS_PHONE_ONLY_TRIP").apply();
        } else {
            CLog.di("PhoneOnlyDriveDetector", "clearPreviousTrip", "no previous trip "+reason);
        }
    }

}
