/*
 * Controls fused location updates for short GPS bursts, trip tracking and impact windows, and
 * gathers per-trip statistics. addLocation and onNetworkLocation feed a buffer of recent fixes and
 * the current TripStats. startTrip creates the statistics and requests updates, and continueTrip
 * renews the request. stopTrip removes updates unless an impact window is active, then checks the
 * statistics for mock locations and poor GPS coverage before discarding them. State lives in one
 * synchronized singleton, and all windows use elapsedRealtime, so wall-clock changes do not move
 * them.
 */
package com.talvario.drivewell.service.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;

import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.common.BatteryReader;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AirplaneModeChecker;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.FraudReporter;
import com.talvario.drivewell.service.ServiceNotificationManager;
import com.talvario.drivewell.service.tuple.BatteryTuple;
import com.talvario.drivewell.service.tuple.FraudTuple;
import com.talvario.drivewell.service.tuple.Location;
import com.talvario.drivewell.service.types.Locations;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/*
 * Requests and removes location updates from google play services.
 * Updates are not removed while an impact window is active.
 */
public class LocationManager2 {

    /**
     * Created lazily by getInstance; it keeps the Context it was first given.
     */
    private static LocationManager2 sInstance;
    private final Context context;
    private final SharedPreferences prefs;
    private final AppConfiguration config;

    private final Locations locations = new Locations(300000);

    /**
     * Earliest elapsedRealtime at which an unforced burst may start; the initial 0 allows the
     * first burst at once.
     */
    private long nextBurstAllowedAt = 0;

    /**
     * Burst and impact windows are inclusive elapsedRealtime ranges. Both start as 0 to 0, so
     * neither counts as active before it is set.
     */
    private long burstStart = 0;
    private long burstEnd = 0;   // burst done at this time
    private long impactStart = 0;
    private long impactEnd = 0;   // impact done at this time

    /**
     * Statistics for the trip in progress, null between stopTrip and the next startTrip;
     * continueTrip does not create it.
     */
    private TripStats trip;

    private LocationManager2(Context context) {
        this.prefs = Sp.get(context);
        this.config = AppConfiguration.getConfiguration();
        this.context = context;
    }

    public synchronized static LocationManager2 getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocationManager2(context);
        }
        return sInstance;
    }

    /**
     * Each GPS fix goes into the recent-fix buffer. During a trip it also counts toward gpsCount,
     * toward mockCount when the provider flag is set, and toward the distance endpoints. A null
     * mock flag counts as not mocked.
     */
    public synchronized void addLocation(Location location) {

        if (trip != null) {
            ++trip.gpsCount;
            if ((location.isFromMockProvider != null) && location.isFromMockProvider) {
                ++trip.mockCount;
            }
            trip.addSample(location);
        }
        locations.add(location);
    }

    /**
     * Network fixes only count toward the trip and its distance endpoints; they are not buffered,
     * so getLastLocation never returns one.
     */
    public synchronized void onNetworkLocation(Location location) {
        if (trip != null) {
            ++trip.netCount;
            trip.addSample(location);
        }
    }

    /**
     * Returns the live buffer without copying it and without the lock that guards addLocation.
     */
    public Locations getLocations() {
        return locations;
    }

    /**
     * Get last location returned from GPS
     *
     * @return null if none have been received
     */
    public synchronized Location getLastLocation() {
        if (locations.size() > 0) {
            return locations.getLast();
        } else {
            return null;
        }
    }

    // public
    // =====================================================================

    /**
     * requests location updates for a short period
     *
     * @param requireGps true to start the burst even if one was done too recently
     * @return true if the burst was started
     */
    public synchronized boolean startGpsBurst(boolean requireGps) {

        // The battery is checked before the rate limit, so even a forced burst is refused on a low
        // battery.
        BatteryTuple battery = BatteryReader.read(context);
        if (!BatteryReader.isBatteryOkToRecordDrive(battery)) {
            CLog.i("LocationManager", "rejecting burst because battery level too low level=" + battery.level + " charging=" + battery.plugged);
            return false;
        }

        long nowRT = elapsedRealtime();

        // Worked example with the defaults: at now 1,000,000 ms, checkDur 60,000 and timeout
        // 120,000 give a burst ending at 1,060,000. The next unforced burst is then allowed from
        // 1,180,000. A forced burst still moves both times forward.
        if (requireGps || nowRT >= nextBurstAllowedAt) {
            long checkDur = AppConfiguration.getPreferenceAsLong(prefs,
                    60 * DateUtils.SECOND_IN_MILLIS, "drive_detector_startmonitor_gps_checkdur",
                    "60000");
            long gpsTimeoutInMillis = AppConfiguration.getPreferenceAsPositiveInteger(prefs,
                    120000, "drive_detector_startmonitor_timeout_key",
                    "120000");

            burstStart = nowRT;
            burstEnd = burstStart + checkDur;
            nextBurstAllowedAt = burstEnd + gpsTimeoutInMillis;

            // The burst length is passed as the expiration of the location request, so updates
            // stop on their own when the burst ends.
            requestLocationUpdates(checkDur);
            CLog.i("LocationManager", "requested GPS Burst");
            return true;
        } else {
            CLog.i("LocationManager", "rejecting GPS burst because we did one too recently");
            return false;
        }
    }

    /**
     * Both ends are inclusive. This returns false once burstEnd passes, even though the rate limit
     * in startGpsBurst still applies.
     */
    public synchronized boolean isInBurst() {
        long nowRT = elapsedRealtime();
        return burstStart <= nowRT && nowRT <= burstEnd;
    }

    public synchronized void continueTrip(long trackingInterval) {
        startOrContinueTrip(trackingInterval, false);
    }

    /**
     * Replaces any previous statistics, so calling it twice without stopTrip discards the earlier
     * counts. The mock check here only logs; reporting happens in stopTrip.
     */
    public synchronized void startTrip(long trackingInterval) {
        trip = new TripStats();
        if (AirplaneModeChecker.isMockLocationEnabled(context)) {
            CLog.w("LocationManager", "Mock location: appears to be enabled");
        }
        startOrContinueTrip(trackingInterval, true);
    }

    /**
     * On a low battery no updates are requested, and the user is notified only when the trip is
     * starting. The trip is flagged so that stopTrip skips the GPS failure check, which would
     * otherwise blame the missing samples on GPS.
     */
    private void startOrContinueTrip(long trackingInterval, boolean isStartTripInvocation) {
        if (BatteryReader.isBatteryOkToRecordDrive(context)) {
            CLog.i("LocationManager", "startOrContinueTrip", "battery OK: requesting location " + trip);

            requestLocationUpdates(trackingInterval);
        } else {
            CLog.i("LocationManager", "startOrContinueTrip", "battery Low: not requesting location");

            if (isStartTripInvocation) {
                CLog.w("LocationManager", "Not starting GPS at start of trip because low battery");
                ServiceNotificationManager.getInstance(context).displayNotification(ServiceNotificationType.LOW_BATTERY_GPS_DISABLED, BatteryReader.read(context).level);
            }

            if (trip != null) {
                trip.lowBattery = true;
            }
        }
    }

    public synchronized void stopTrip(DriveStartStopMethod dssm) {
        // Updates stay on during an impact window; their request still expires at the end of the
        // duration given to startImpactWindow.
        if (!isInImpactWindow()) {
            removeLocationUpdates();
        } else {
            CLog.i("LocationManager", "stopTrip: not stopping GPS because impact is active");
        }

        if (trip == null) {
            CLog.e("LocationManager", "stopTrip but no known trip");
        } else {
            trip.endTime = elapsedRealtime();

            // Mock use is reported only for trips with more than 180 GPS samples, over 5 of them
            // mocked, so short trips or a few stray mock fixes do not trigger it.
            if (trip.gpsCount > 180 && trip.mockCount > 5) {
                CLog.w("LocationManager", "Mock location: " + trip);
                FraudReporter.report(FraudTuple.FraudEvent.MOCK_LOCATION_PROVIDER);
            }

            int minDur = config.getGpsFailureMinTripDurationSec();
            // A minimum duration of 0 or less turns the check off. A low-battery trip or location
            // services being off also skip it, since few samples are expected then.
            if (minDur <= 0 || trip.lowBattery || !AirplaneModeChecker.isLocationServiceOn(context)) {
                CLog.i("LocationManager", "GPS validation skipped " + trip);
            } else {
                float cov = trip.gpsCoverage();
                // Example: a 600 s trip with 300 GPS fixes has coverage 0.5. With a configured 80
                // percent, the threshold is 0.8, so a failure is reported if the two accurate
                // endpoints are more than 1500 apart by distanceTo. A distance of -1, from too few
                // accurate samples, never passes.
                if (trip.durationSec() > minDur && cov < (config.getGpsFailureCoveragePct() / 100f) && trip.distance() > 1500) {
                    CLog.w("LocationManager", "GPS failure " + trip);
                    FraudReporter.report(FraudTuple.FraudEvent.GPS_FAILURE);
                    if (dssm == DriveStartStopMethod.TAG) {
                        ServiceNotificationManager.getInstance(context).displayNotification(ServiceNotificationType.GPS_FAILURE, -1);
                    }
                } else {
                    CLog.i("LocationManager", "GPS appears to be working normally " + trip);
                }
            }

            // Cleared so that later fixes are no longer counted until the next startTrip.
            trip = null;
        }
    }

    /**
     * Requests updates for the impact duration and sets the window that stopTrip consults; a later
     * call moves the window rather than extending it.
     */
    public synchronized void startImpactWindow(long duration) {
        impactStart = elapsedRealtime();
        impactEnd = impactStart + duration;
        requestLocationUpdates(duration);
    }

    // private
    // =====================================================================

    private boolean isInImpactWindow() {
        long nowRT = elapsedRealtime();
        return impactStart <= nowRT && nowRT <= impactEnd;
    }

    /**
     * Makes two separate requests, one delivered with the GPS action and one with the NETLOC
     * action, each gated only by its own permission. Without either permission nothing is
     * requested and nothing is reported. Both ask for a fix every 1000 ms and expire after
     * trackingInterval milliseconds; a failure is only logged.
     */
    private void requestLocationUpdates(long trackingInterval) {

        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(LocationRequest.create()
                .setPriority(100)
                .setExpirationDuration(trackingInterval)
                .setInterval(1000L), createPendingIntent("com.talvario.location.action.ACTION_LOCATION_GPS"))
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (!task.isSuccessful()) {
                            CLog.w("LocationManager", "requestLocationUpdates: GPS failed");
                        }
                    }
                });
        }
        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(LocationRequest.create()
                .setPriority(102)
                .setExpirationDuration(trackingInterval)
                .setInterval(1000L), createPendingIntent("com.talvario.location.action.ACTION_LOCATION_NETLOC"))
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (!task.isSuccessful()) {
                            CLog.w("LocationManager", "requestLocationUpdates: netloc failed");
                        }
                    }
                });
        }
    }

    /**
     * Rebuilds the pending intents with the same actions so the fused provider can match them to
     * the ones given when updates were requested.
     */
    private void removeLocationUpdates() {
        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(createPendingIntent("com.talvario.location.action.ACTION_LOCATION_GPS"));
        }
        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(createPendingIntent("com.talvario.location.action.ACTION_LOCATION_NETLOC"));
        }
    }

    /**
     * Every pending intent here shares request code 0 and the receiver class, so the action string
     * is what keeps the two streams apart; FLAG_CANCEL_CURRENT replaces any earlier intent with
     * the same action.
     */
    private PendingIntent createPendingIntent(String action) {
        return PendingIntent.getBroadcast(context, 0,
                new Intent(context, LocationReceiver.class).setAction(action),
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Per-trip counters. Times are elapsedRealtime milliseconds, and endTime stays 0 until
     * stopTrip sets it.
     */
    class TripStats {
        long startTime;
        long endTime;

        int gpsCount; // gps samples
        int netCount; // network location samples
        int mockCount; // mock location samples

        boolean lowBattery; // tripStats is taken while the battery is at low level

        // used to calc distance
        Location firstLocation;
        Location lastLocation;

        TripStats() {
            startTime = elapsedRealtime();
            gpsCount = 0;
            netCount = 0;
            mockCount = 0;
            lowBattery = false;
        }

        int durationSec() {
            // Uses the current time while the trip is open. Integer division truncates, so 59,999
            // ms counts as 59 s.
            long endTimeOrNow = (endTime == 0) ? elapsedRealtime() : endTime;
            return (int) ((endTimeOrNow - startTime) / DateUtils.SECOND_IN_MILLIS);
        }

        // -1 if fewer than two accurate samples were received
        float distance() {
            if (firstLocation != null && lastLocation != null) {
                return firstLocation.distanceTo(lastLocation);
            } else {
                return -1;
            }
        }

        // the number of GPS samples / trip duration
        float gpsCoverage() {
            int dur = durationSec();
            // Samples per second of trip: 300 fixes over 600 s give 0.5. A trip shorter than one
            // second gives 0 instead of dividing by zero.
            return (dur > 0) ? (((float) gpsCount) / dur) : 0;
        }

        @Override
        public String toString() {
            return "[gps=" + gpsCount + ", net=" + netCount + ", mock=" + mockCount + ", lowB=" + lowBattery + ", dur=" + durationSec() + "s, dist=" + distance() + "]";
        }

        void addSample(Location location) {
            // Fixes whose acc exceeds 250 are ignored for distance, though the callers still count
            // them. The first accepted fix stays as the start, and each later one replaces the end
            // point.
            if (location.acc > 250) {
                return;
            }
            if (firstLocation == null) {
                firstLocation = location;
            } else {
                lastLocation = location;
            }
        }
    }
}
