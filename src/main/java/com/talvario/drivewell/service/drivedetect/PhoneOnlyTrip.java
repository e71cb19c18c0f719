/*
 * Records one phone-only trip from start to stop and judges at stop time whether it was a real
 * drive or a phantom. addLocation() updates fix counts, maximum speed, maximum distance from the
 * first fix and a 10-minute window of accurate positions. isStationary() uses that window while
 * the trip runs. stop() sets the end time and stop reason, then calls isPhantom(), which checks
 * the trip's numbers, Wi-Fi hashes and the given list of trips. Non-transient fields form the copy
 * kept in prefs, which PhoneOnlyDriveDetector2.shouldSuppress() reads back.
 */
package com.talvario.drivewell.service.drivedetect;

import android.support.annotation.NonNull;

import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.FraudReporter;
import com.talvario.drivewell.service.tuple.FraudTuple;
import com.talvario.drivewell.service.tuple.Location;
import com.talvario.drivewell.service.types.PhoneOnlyStartReason;
import com.talvario.drivewell.service.types.PhoneOnlyStopReason;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PhoneOnlyTrip {
    final long startTime;
    private long endTime;

    /*last time user activity detected driving*/
    long lastDrivingTs;

    // transient members are not intended for sharedprefs
    private transient final Deque<Location> recentPositions = new ArrayDeque<Location>();
    /**
     * Counts every non-null fix received while active, including ones too inaccurate for
     * recentPositions.
     */
    private int gpsCount;

    transient private Location gpsStartPosition;
    transient Location gpsEndPosition;

    private float maxSpeed = 0;
    /**
     * Greatest straight-line distance from the first fix, not the distance travelled along the
     * route.
     */
    private float maxDistance = 0;

    private final PhoneOnlyStartReason startReason;
    PhoneOnlyStopReason stopReason;
    boolean phantom;
    int flagCount = 0;

    // wifi identifiers are stored as short hashes
    private final String startWifiHash;
    /**
     * Short hash of the BSSID set by setWiFiBssid(). isPhantom() compares it with startWifiHash,
     * and isSameWiFiBssid() compares it with a new hash.
     */
    private String wifiBssid = null;
    private String btAutoMac = null;

    private transient boolean saved = false;

    PhoneOnlyTrip(PhoneOnlyStartReason startReason, String bssid, String btAutoMac) {
        startTime = Clock.now();
        this.startReason = startReason;
        // The start BSSID is stored in the same hashed, shortened form as wifiBssid so the two can
        // be compared with equals.
        this.startWifiHash = bssid != null ? StringUtils.getShortenedString(StringUtils.hash(bssid)) : null;
        this.btAutoMac = btAutoMac;
    }

    // called on location update
    void addLocation(Location location) {
        if(!isActive()) {
            return;
        }
        if(location == null) {
            return;
        }
        gpsCount++;
        if(gpsStartPosition == null) {
            gpsStartPosition = location;
        } else {
            // Measured against the first fix, so a round trip that ends where it began can have a
            // small maxDistance.
            float distance = gpsStartPosition.distanceTo(location);
            if(distance > maxDistance) {
                maxDistance = distance;
            }
        }
        gpsEndPosition = location;
        float speed = location.sp;
        if(speed > maxSpeed) {
            maxSpeed = speed;
        }
        addRecentPosition(location);
    }

    void addRecentPosition(Location location) {
        if(location.acc > 100) {// skip inaccurate fixes
            return;
        }
        recentPositions.add(location);
        long ts = location.ts;
        // Keeps only fixes within 10 minutes of the newest one. For example, a fix at ts 700,000
        // drops any fix older than 100,000. The deque is ordered by arrival, so pruning from the
        // front assumes timestamps rise with arrival order.
        long thr = ts - TimeUnit.MINUTES.toMillis(10);
        while(!recentPositions.isEmpty() && recentPositions.getFirst().ts < thr) {
            recentPositions.removeFirst();
        }
    }

    // true for trips currently under way
    boolean isActive() {
        return stopReason == null;
    }

    void stop(PhoneOnlyStopReason stopReason, DriveDetectorConfig config, List<PhoneOnlyTrip> trips) {
        endTime = Clock.now();
        this.stopReason = stopReason;
        this.phantom = isPhantom(config, trips);
    }

    @Override public String toString() {
        return "PhoneOnlyTrip{"+
                "startTime=" + startTime +
                ", endTime=" + endTime +
                ", lastUserActivityDetectedDrivingAtTs=" + lastDrivingTs +
                ", gpsCount=" + gpsCount +
                ", gpsStartPosition=" + gpsStartPosition +
                ", gpsEndPosition=" + gpsEndPosition +
                ", startReason=" + startReason +
                ", stopReason=" + stopReason +
                ", maxSpeed=" + maxSpeed +
                ", phantom=" + phantom +
                ", bssid=" + wifiBssid +
                ", recentPositions=" + (recentPositions == null ? "null" : recentPositions.size()) +
                ", btAutoMac=" + btAutoMac +
                '}'
                ;
    }

    // checks if recent positions have been close together for a certain amount of time
    boolean isStationary(DriveDetectorConfig config) {
        if(!isActive()) {
            return true;
        }
        // At least two accurate positions and five minutes since the start are needed before the
        // trip can count as stationary.
        if(recentPositions.size() <= 1) {
            return false;
        }
        long duration = getDuration();
        if(duration < TimeUnit.MINUTES.toMillis(5)) {
            return false; // ensure some minimum duration for classification
        }
        Location end = recentPositions.getLast();
        double maxDistance = 0;
        // Walks from newest to oldest and fails as soon as any fix lies beyond
        // stopRecentDistanceMeters from the newest. It stops after the first fix more than 5
        // minutes older than the newest, and that fix is still checked.
        for(Iterator<Location> it = recentPositions.descendingIterator(); it.hasNext();) {
            Location l = it.next();
            double distance = l.distanceTo(end);
            if(distance  > config.stopRecentDistanceMeters) {
                return false;
            } else if(distance > maxDistance) {
                maxDistance = distance;
            }
            long diff = end.ts - l.ts;
            if(diff > TimeUnit.MINUTES.toMillis(5)) {
                break;
            }
        }

        CLog.i("PhoneOnlyTrip", "isStationary: maxD="+maxDistance);
        return true;
    }

    boolean isPhantom(DriveDetectorConfig config, @NonNull List<PhoneOnlyTrip> trips) {
        if (!config.usePhantomDetection) {
            return false;
        }

        // Mock-started trips count as phantom and low-battery stops do not, and both return before
        // any of the measurements below.
        if(startReason == PhoneOnlyStartReason.MOCK) {
            return true;
        }

        if(stopReason == PhoneOnlyStopReason.LOW_BATTERY) {
            return false;
        }

        int DURATION_SECS_THRESHOLD = 270;

        // Whole seconds between start and stop. With duration 600 and gpsCount 400, gpsCoverage is
        // about 0.67.
        int duration = (int) ((endTime - startTime) / 1000);
        boolean isSameWifi = startWifiHash!= null && startWifiHash.equals(wifiBssid);
        float gpsCoverage = (float)gpsCount / duration;

        CLog.i("PhoneOnlyTrip", "phantomCheck distance=" + maxDistance + " gpsCoverage=" + gpsCoverage + " isSameWifi=" + isSameWifi + " duration=" + duration + " btAuto="
                + btAutoMac);

        // Looks only at the first two entries of trips. Both must have stopped with NO_LOCATION
        // and ended less than 20 minutes before this trip.
        if(stopReason == PhoneOnlyStopReason.NO_LOCATION && trips.size() >= 2) {
            int n = 0;
            for(int i=0; i< 2; i++) {
                PhoneOnlyTrip poi = trips.get(i);
                if(poi.stopReason == PhoneOnlyStopReason.NO_LOCATION) {
                    if(endTime - poi.endTime < TimeUnit.MINUTES.toMillis(20)) {
                        n++;
                    }
                }
            }
            if(n==2) {
                CLog.i("PhoneOnlyTrip", "phantomCheck: location broken");
                FraudReporter.report(FraudTuple.FraudEvent.GPS_FAILURE);
                return true;
            }
        }

        // Any Bluetooth car link rules out the Wi-Fi and GPS heuristics that follow, but not the
        // earlier mock or GPS-failure results.
        if(btAutoMac != null) {
            // if we were detected by a bluetooth auto device, that would exclude phantom
            return false;
        }

        // With at most one fix, on the same network as at start, for more than 270 s, the phone
        // likely never left.
        if(gpsCount <= 1 && isSameWifi && duration > DURATION_SECS_THRESHOLD) {
            CLog.i("PhoneOnlyTrip", "phantom: isSameWifi gpsCount="+gpsCount);
            return true;
        }

        // The distance and speed checks are trusted only with more than one fix per two seconds. A
        // threshold of 0 or below turns each check off.
        if(gpsCoverage > 0.5f && duration > DURATION_SECS_THRESHOLD) { //trip is long enough and gps looks good, we can use other heuristics
            if(config.stopRecentDistanceMeters > 0 && maxDistance < config.stopRecentDistanceMeters) {
                CLog.i("PhoneOnlyTrip", "phantom: distance=" + maxDistance + " gpsCoverage=" + gpsCoverage);
                return true;
            }
            if(config.stopIfSpeedLessThan > 0 && maxSpeed < config.stopIfSpeedLessThan) {
                CLog.i("PhoneOnlyTrip", "phantom: maxSpeed=" + maxSpeed);
                return true;
            }

        }

        return false;
    }

    long getDuration() {
        // Measured to the current time, not to endTime, so it keeps growing after stop().
        return Clock.now() - startTime;
    }

    boolean hasWifiBssid() {
        return wifiBssid != null;
    }

    void setWiFiBssid(String bssid) {
        if(bssid != null) {
            wifiBssid = StringUtils.getShortenedString(StringUtils.hash(bssid));
            CLog.i("PhoneOnlyTrip", "setWiFiBssid: connected " + wifiBssid);
        } else {
            wifiBssid = null;
            CLog.i("PhoneOnlyTrip", "setWiFiBssid: not connected");
        }
    }

    boolean isSameWiFiBssid(String bssid) {
        // Without a recorded BSSID the answer is always false.
        if(wifiBssid == null) {
            CLog.di("PhoneOnlyTrip", "isSameWiFiBssid", "no prior info");
            return false;
        }
        String bssidHash = StringUtils.getShortenedString(StringUtils.hash(bssid));
        if(wifiBssid.equals(bssidHash)) {
            CLog.di("PhoneOnlyTrip", "isSameWiFiBssid", "still connected to " + wifiBssid);
            return true;
        }
        CLog.di("PhoneOnlyTrip", "isSameWiFiBssid", "not connected to " + wifiBssid);
        return false;
    }

    boolean isSameBtAuto(String mac) {
        // A null on either side counts as no match, even when both are null.
        if(mac == null || btAutoMac == null) {
            return false;
        }
        return btAutoMac.equals(mac);
    }
}
