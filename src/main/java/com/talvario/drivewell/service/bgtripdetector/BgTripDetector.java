package com.talvario.drivewell.service.bgtripdetector;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.NonStartReasons;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.datamodel.sync.SyncCallback;
import com.talvario.drivewell.datamodel.sync.Syncher;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.AutoStartReceiver;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.ConnectionManager;
import com.talvario.drivewell.service.FraudReporter;
import com.talvario.drivewell.service.AirplaneModeChecker;
import com.talvario.drivewell.service.InterruptedDriveRecovery;
import com.talvario.drivewell.service.ServiceUtils;
import com.talvario.drivewell.service.TelematicsManager;
import com.talvario.drivewell.service.anomaly.AnomalyChecker;
import com.talvario.drivewell.service.anomaly.AnomalyMonitor;
import com.talvario.drivewell.service.btscan.BtScanManager;
import com.talvario.drivewell.service.config.ConfigFetcher;
import com.talvario.drivewell.service.distraction.DistractionChecker;
import com.talvario.drivewell.service.drivedetect.PhoneOnlyDriveDetector2;
import com.talvario.drivewell.service.stillness.StillnessDetector;
import com.talvario.drivewell.service.tuple.DetectedActivityType;
import com.talvario.drivewell.service.tuple.Location;
import com.talvario.drivewell.service.tuple.StartStopTuple;
import com.talvario.drivewell.service.tuple.UserActivity;
import com.talvario.drivewell.service.tuple.UserActivityTransition;
import com.talvario.drivewell.service.tuple.UserActivityTransitionType;
import com.talvario.drivewell.service.types.BtAutoEvent;
import com.talvario.drivewell.service.types.LatLngFence;
import com.talvario.drivewell.service.types.PhoneOnlySuppressReason;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Background trip detection. Reacts to triggers (eg from geofence) and asks the main service to start
 * trip recording if appropriate.
 */
class BgTripDetector {

    /**
     * Created lazily by getInstance; creating it also starts the worker thread, so there is one
     * processor per instance.
     */
    private static BgTripDetector INSTANCE = null;
    private final AppConfiguration appConfiguration;
    private final ConnectionManager connectionManager;
    /**
     * Last network location availability seen by onNetlocAvailabilityChange; starts false, so the
     * first "available" report counts as a change.
     */
    private boolean netlocAvailable = false;
    /**
     * In-memory copy of the parked geofence; reloaded from preferences when null and cleared when
     * the user is not authenticated.
     */
    private LatLngFence parkedFence = null;
    /**
     * Activity polling interval last confirmed by Play services; -1 means polling was removed and
     * 0 means unknown after a failure, which makes the next comparison with a target differ and
     * triggers a new request.
     */
    private long userActivityIntervalMillis = 0;
    /**
     * Wall-clock time of the last polling change; updateUserActivityRequests waits 5 minutes after
     * it unless forced.
     */
    private long lastUserActivityRequestMillis = 0;
    /**
     * Set only when transition registration succeeds; createUserActivityTransitions skips
     * registration while it is true unless forced.
     */
    private boolean transitionsCreated = false;
    /**
     * Wall-clock time of the last background location request; setting it to 0 makes
     * refreshLocationUpdates re-request on its next call because the gap then exceeds one hour.
     */
    private long lastLocationRequestMillis = 0;
    /**
     * Most recent non-duplicate activity result; detectRecentGeoExit uses it to confirm a geofence
     * exit only while it is at most 2 minutes old.
     */
    private UserActivity lastUserActivity = null;
    /**
     * Wall-clock time of the last geofence exit passed to the detector; detectRecentGeoExit sets
     * it to 0 once a fresh activity has been checked against it.
     */
    private long lastGeoExitMillis = 0;
    private Location lastLocation = null;
    /**
     * Per-key last logged value, so logStateChange logs a state only when it differs from the
     * previous one for that key.
     */
    private Map<String,String> lastLoggedValues = new HashMap<>();

    /**
     * Static queue drained by the single EventProcessor thread; enqueueEvent checks it for an
     * equal event, which TripEvent.equals defines by intent action.
     */
    private static final LinkedBlockingQueue<TripEvent> pendingEvents = new LinkedBlockingQueue<>();

    /**
     * Used both as the geofence circle radius and as the near/far threshold when comparing a
     * location with the user or parked fence.
     */
    private static float fenceRadiusMeters = 125f;

    /**
     * Synchronized so concurrent first calls create one instance and therefore start one worker
     * thread.
     */
    public static synchronized BgTripDetector getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new BgTripDetector(context);
        }
        return INSTANCE;
    }

    /**
     * The TripEvent is built on the caller's thread, so its time, configuration flags and
     * preferences editor are captured at arrival, not when the worker gets to it.
     */
    public void enqueueEvent(Context context, Intent intent, @NonNull TripCompletionCallback listener) {
        TripEvent ev = new TripEvent(context,intent, listener);
        // Equality compares only intent actions, so a second geofence or location intent is
        // dropped while the first is still waiting even if its extras differ; onFinished is called
        // at once so the caller is not left waiting.
        if (pendingEvents.contains(ev)) {
            CLog.w("BgTripDetector", "Dropping duplicate " + ev);
            listener.onFinished();
        } else {
            pendingEvents.add(ev);
        }
    }

    /**
     * Private so instances come only from getInstance; the worker thread begins taking queued
     * events immediately.
     */
    private BgTripDetector(@NonNull Context context) {
        this.appConfiguration = AppConfiguration.getConfiguration(context);
        this.connectionManager = ConnectionManager.get(context);
        new Thread(new EventProcessor(), "BgTripStateChangeProcessor").start();
    }

    /**
     * Processes events strictly one at a time in queue order, blocking in take while the queue is
     * empty, and stops only when interrupted.
     */
    private class EventProcessor implements Runnable {
        @Override
        public void run() {
            try {
                while (true) {
                    TripEvent e = pendingEvents.take();
                    // A RuntimeException from one event is logged so the loop keeps serving later
                    // events.
                    try {
                        processEvent(e);
                    } catch (RuntimeException ex) {
                        CLog.e(e.tag, "processEvent", ex);
                    }
                    // Preference edits collected during processing are applied asynchronously
                    // after processing, even when processEvent threw; the callback is signalled
                    // only after that.
                    e.prefsEditor.apply();
                    e.listener.onFinished();
                }
            } catch (InterruptedException ex) {
                CLog.w("BgTripDetector", "StateChangeProcessor interrupted");
            }
        }
    }

    private void processEvent(TripEvent e) {
        // Runs for every event, whether or not the user is authenticated.
        AnomalyChecker.checkNow(e.context, "bgtrip");
        if (e.authenticated) {
            AnomalyMonitor.getInstance(e.context).start();

            // Transitions are re-registered on restart or bootstrap; for other events they are
            // registered only while transitionsCreated is still false.
            createUserActivityTransitions(e, e.isBootstrap() || e.isRestart());

            // An intent carrying a transition result is fully handled there, including a null
            // result or a duplicate, so dispatch is skipped.
            if (checkUserActivityTransition(e)) {
                return;
            }
            // False means a geofence error or a location broadcast that reported location
            // unavailable; in both cases the event stops here.
            if (!checkNetworkLocationAvailability(e)) {
                return;
            }

            // Without coarse location permission the event is dispatched with no cached location,
            // so the location-dependent steps in dispatchEvent skip themselves.
            if (ContextCompat.checkSelfPermission(e.context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                try {
                    // The latch makes the asynchronous last-location lookup blocking; the cached
                    // location is written through synchronized accessors because the listener runs
                    // apart from this worker.
                    final CountDownLatch latch = new CountDownLatch(1);
                    LocationServices.getFusedLocationProviderClient(e.context).getLastLocation()
                            .addOnCompleteListener(new OnCompleteListener<android.location.Location>() {
                                @Override
                                public void onComplete(@NonNull Task<android.location.Location> task) {
                                    try {
                                        if (task.isSuccessful()) {
                                            android.location.Location l = task.getResult();
                                            if (l != null) {
                                                e.setCachedLocation(new Location(l));
                                            } else {
                                                CLog.w(e.tag, "onComplete: null location");
                                            }
                                        } else {
                                            CLog.e(e.tag, "process failed to get location", task.getException());
                                        }
                                    } catch (Exception ex) {
                                        CLog.e("BgTripDetector", "getLastLocation", ex);
                                    } finally {
                                        latch.countDown();
                                    }
                                }
                            });
                    // The await result is not checked, so after 10 seconds without an answer the
                    // event is dispatched with whatever location is cached, possibly none.
                    latch.await(10, TimeUnit.SECONDS);
                    dispatchEvent(e);
                } catch (Exception ex) {
                    CLog.e(e.tag, "process", ex);
                }
            } else {
                dispatchEvent(e);
            }
        } else {
            // Not authenticated: drop the in-memory parked fence and stop all background
            // monitoring before re-checking start conditions.
            parkedFence = null;
            AnomalyMonitor.getInstance(e.context).stop();
            // requestLocationUpdates passes request=false to requestOrRemoveLocationUpdates, so
            // this removes the background location updates.
            requestLocationUpdates(e);
            removeUserActivityRequests(e, "NOAUTH");
            clearGeofences(e);
            if (e.svrEnabled || e.tagMode) {
                BtScanManager.getInstance(e.context).update();
            }
            // The result is not used; the call records the current non-start reasons in
            // preferences and the log.
            passesStartChecks(e);
        }
    }

    private void dispatchEvent(TripEvent e) {

        // The airplane mode checker may return an adjusted location, which replaces the cached one
        // for the rest of the dispatch.
        if (e.getCachedLocation() != null) {
            Location newLoc = AirplaneModeChecker.adjustLocation(e.context, e.prefsEditor, e.getCachedLocation());
            newLoc.equals(e.getCachedLocation());
            e.setCachedLocation(newLoc);
        }

        final String action = e.action;
        final String what = action.replace("com.talvario.bgtripdetector.", "") + " id=" + e.listener.randomTag;

        final UserActivity usrAct;
        // saveUserActivity returns null for a missing or duplicate result, which later ends the
        // activity branch early.
        if (action.equals("com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY")) {
            usrAct = saveUserActivity(e); // always log UA
        } else {
            usrAct = null;
        }

        if (action.equals("com.talvario.bgtripdetector.action.ACTION_LOCATION")) {
            logLocation(e, e.getCachedLocation()); // always log the latest location
        }

        // Read once so the polling decision and the early return below use the same in-drive
        // state.
        final boolean inDrive = TelematicsManager.isInDrive();

        // check whether to ask for UA at some predefined interval
        updateUserActivityRequests(e, inDrive || e.isRestart() || e.isBootstrap());

        // A start/stop change only updates the parked fence; no other geofence, location or start
        // logic runs for it.
        if (action.equals("com.talvario.action.START_STOP_CHANGE")) {
            // turn into a parked fence
            setParkedGeofence(e);
            return;
        }

        // if parked fence was cleared (eg due to network) then put it back
        if (e.isRestart() || e.isBootstrap() || !hasCreatedParkedFence(e)) {
            String clue = !e.isRestart() && !e.isBootstrap() ? "NO_PARKED_FENCE" : "RESTART/BOOTSTRAP";
            updateParkedGeofence(e, clue);
        }

        // Recovery runs after the parked fence is restored, and only for restart or bootstrap
        // events.
        if (e.isRestart() || e.isBootstrap()) {
            InterruptedDriveRecovery.getInstance(e.context).recoverInterruptedDrive();
        }

        // Re-sends the original intent to in-process receivers through the local broadcast
        // manager.
        broadcastLocal(e);

        if (e.svrEnabled || e.tagMode) {
            BtScanManager.getInstance(e.context).update();
        }

        // While a drive is recording, the geofences, location requests and start decisions below
        // are left untouched.
        if (inDrive) {
            // done
            return;
        }

        // check whether to update the user geofence
        updateUserGeofence(e);

        // flip the parked geofence on exit
        flipParkedGeofence(e);

        // check whether to update the location update frequency
        refreshLocationUpdates(e);

        final PhoneOnlyDriveDetector2 detector2 = PhoneOnlyDriveDetector2.getInstance(e.context);

        // A geofence trigger clears the previous trip so the detector judges this exit on fresh
        // data.
        if (action.equals("com.talvario.bgtripdetector.action.ACTION_GEOFENCE")) {
            detector2.clearPreviousTrip("GEOEXIT");
        }

        // Restart handling runs only outside a drive because of the early return above.
        if (e.isRestart()) {

            detector2.clearPreviousTrip("RESTART");

            // Uptime counts from zero again after boot, so the stored uptime stamps of the last
            // activity and location receipts are reset to 0.
            e.prefsEditor.putLong("BG_TRIP_UA_RECEIVED_MILLIS", 0).putLong("BG_TRIP_LOCATION_RECEIVED_MILLIS", 0);
            ConfigFetcher.get(e.context).onDeviceRestart();
            Syncher.get(e.context).sync(new SyncCallback() {
                @Override
                public void finished(boolean subsequent) {
                    CLog.i("BgTripDetector", "sync after device restart, success=" + !subsequent);
                }
            });

            ServiceUtils.scheduleBackgroundJobs(e.tag, e.context);
        }

        // do a few checks to see if it's okay to start a drive
        if (!passesStartChecks(e)) {
            return;
        }

        VibrationDetector detector = VibrationDetector.getInstance(e.context);

        // Clears the stillness flag when there is evidence of motion: the screen is on, or, below
        // SDK 27, the vibration check does not return 1.
        if (StillnessDetector.get(e.context).isStill()) {
            String setNotStill = null;
            if (DistractionChecker.getInstance(e.context).isScreenOn()) {
                // screen is on
                setNotStill = "screen_on";
            } else if (Build.VERSION.SDK_INT < 27 && detector.detectVibration(8, e.tag) != 1) {
                // vibration doesn't seem like steady-state
                setNotStill = "vib";
            }
            if (setNotStill != null) {
                StillnessDetector.setDeviceNotStill(e.context, e.prefsEditor, setNotStill);
            }
        }

        // Any geofence trigger first marks the device not still, using the event description as
        // the reason, before the vibration check decides.
        if (action.equals("com.talvario.bgtripdetector.action.ACTION_GEOFENCE")) {
            String loc = describeEvent(e);

            StillnessDetector.setDeviceNotStill(e.context, e.prefsEditor, loc);

            // ignore geofence exit "while still"
            final boolean isStill = 1 == detector.detectVibration(8, e.tag);
            if (isStill) {
                CLog.i(e.tag, loc + ": still");

                detector2.reset(e.tag, "VIB_STILL");
            } else {

                // ignore repeat geoexit calls
                int geoBelief;
                // Exits less than 2 minutes apart are not passed to the detector; for example,
                // after an exit at t=0 another at t=90s gets belief 2 and keeps lastGeoExitMillis
                // at 0 seconds, while one at t=150s is processed and recorded.
                if (e.timestampMillis - lastGeoExitMillis <= TimeUnit.MINUTES.toMillis(2)) {
                    CLog.i("BgTripDetector", "ignoring geoexit, received previous too recently");
                    geoBelief = 2;
                } else {
                    Long geoExitTs = e.timestampMillis;
                    lastGeoExitMillis = geoExitTs;
                    // Detector beliefs are logged as 0 "driving" and 1 "amb"; 2 means no start.
                    geoBelief = detector2.onGeoUpdate(e.tag);
                }

                // An undecided exit outside tag mode is upgraded to 1 by an unprocessed IN_VEHICLE
                // transition, or, for the parked fence, by a recent activity.
                if (geoBelief == 2 && !e.tagMode) {
                    // if a UA transition has been reported but unprocessed then use that
                    UserActivityTransition t = TelematicsManager.getLastTransition();
                    if (t != null && t.activityType == DetectedActivityType.IN_VEHICLE) {
                        geoBelief = 1;
                        // for reporting
                        loc = loc + "_" + t.activityType;
                    }
                    else if (isParkedGeofenceEvent(e)) {
                        // Because lastGeoExitMillis was just set (or is under 2 minutes old), the
                        // result depends on whether the last activity is fresh and of type
                        // IN_VEHICLE, TILTING or STILL.
                        geoBelief = detectRecentGeoExit(e);

                        // NO UA in some time
                        if (geoBelief == 2 && lastUserActivity != null &&
                                e.timestampMillis - lastUserActivity.ts > TimeUnit.MINUTES.toMillis(2)) {
                            // force to accelerate it so we can get UA sooner so we can validate
                            // the next GEO exit event
                            updateUserActivityRequests(e,true);
                        }
                    }
                }

                final int belief = geoBelief;

                // Only beliefs 0 and 1 launch the service; 2 is dropped without further logging.
                if (belief == 0 || belief == 1) {
                    CLog.i(e.tag, loc + ": " + (belief == 0 ? "driving" : "amb") + " " + e.getCachedLocation());
                    launchMainService(e,belief);
                }
            }
        }

        // This branch runs for the activity update action, after any geofence branch above has
        // been skipped because the action differs.
        if (action.equals("com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY")) {
            if (usrAct == null) {
                // UA data is not usable
                return;
            }
            int uaBelief = detector2.onUserActivity(e.tag, usrAct);
            // An undecided activity can still confirm a geofence exit recorded within the last 2
            // minutes.
            if (uaBelief == 2) {
                // check if this UA confirms a recent GEO event
                uaBelief = detectRecentGeoExit(e);
            }

            if (uaBelief == 0 || uaBelief == 1  ) {

                // The suppression check applies only to activity-based starts; geofence and
                // Bluetooth starts do not consult it.
                PhoneOnlySuppressReason suppress = detector2.shouldSuppress();
                if (suppress != null) {
                    CLog.i(e.tag, "UA: suppress " + suppress + " " + usrAct);
                } else {
                    launchMainService(e, uaBelief);
                }
            }
        }

        // Only a parsed connect event can launch; it starts with belief 0 unless in tag mode or
        // Bluetooth auto-start is disabled, and disconnects are ignored.
        if (action.equals("com.talvario.action.ACTION_BT_AUTO")) {
            BtAutoEvent ev = BtAutoEvent.fromIntent(e.intent);
            if (ev != null && ev.isConnected) {
                if (e.tagMode || !appConfiguration.isBtAutoEnabled()) {
                    CLog.i(e.tag, "BtAuto: connected " +ev.mac + " (skipped)");
                } else {
                    CLog.i(e.tag, "BtAuto: connected " +ev.mac);
                    launchMainService(e,0);
                }
            }
        }
    }

    /**
     * Asks the main service to start with the given trip start belief, unless in tag mode.
     */
    private void launchMainService(TripEvent e, int belief)
    {
        if (e.tagMode) {
            CLog.i(e.tag, "launchMainService (skipped in reduced wakeup + tag mode), already running=" + e.alreadyRunning);
        } else {
            CLog.i(e.tag, "launchMainService, already running=" + e.alreadyRunning);

            // Forces polling to 60 seconds, or 10 seconds if a drive is already recording, so the
            // service gets frequent activity updates.
            updateUserActivityRequests(e,true);

            Intent detectedIntent = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED");
            detectedIntent.putExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", belief);
            AutoStartReceiver.launchService(e.context, detectedIntent);
        }
    }


    /**
     * Builds a short label for logs and stillness reasons; dispatchEvent calls it only for
     * geofence events, where an exit from the parked fence gives "geo_exit_parked".
     */
    private String describeEvent(@NonNull TripEvent e) {
        String what;
        if (e.action.equals("com.talvario.bgtripdetector.action.ACTION_LOCATION")) {
            what = "loc";
        }
        else if (e.action.equals("com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY")) {
            what = "ua";
        }
        else if (e.action.equals("com.talvario.bgtripdetector.action.ACTION_BOOTSTRAP")) {
            what = "bootstrap";
        }
        else if (e.action.equals("com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY_TRANSITION")) {
            what = "ua_transition";
        }
        else if (e.action.equals("com.talvario.action.START_STOP_CHANGE")) {
            what = "start_stop";
        }
        else if (e.action.equals("com.talvario.action.ACTION_BT_AUTO")) {
            what = "bt_auto";
        }
        else if (e.geofencingEvent == null) {
            // should never get here
            CLog.w(e.tag, "unexpected action " + e.action);
            what = "unknown";
        } else {
            try {
                StringBuilder bld = new StringBuilder("geo");
                // 1, 2 and 4 are the Geofence enter, exit and dwell transition values; any other
                // value leaves just "geo" plus the fence ids.
                int trans = e.geofencingEvent.getGeofenceTransition();
                if (trans == 1) {
                    bld.append("_enter");
                } else if (trans == 2) {
                    bld.append("_exit");
                } else if (trans == 4) {
                    bld.append("_dwell");
                }
                // Each triggering fence adds a suffix, so an event for both fences yields, for
                // example, "geo_exit_parked_user".
                for (Geofence g : e.geofencingEvent.getTriggeringGeofences()) {
                    String id = g.getRequestId();
                    if ("PARKED_FENCE".equals(id)) {
                        bld.append("_parked");
                    } else if ("USER_FENCE".equals(id)) {
                        bld.append("_user");
                    } else {
                        bld.append("_" + g.getRequestId());
                    }
                }
                what = bld.toString();
            }
            catch (Exception ex) {
                CLog.e(e.tag, "Failed to parse geo event", ex);
                what = "geo";
            }
        }
        return what;
    }

    /**
     * Logs details and returns true only if it's permissible to start a drive.
     */
    private boolean passesStartChecks(@NonNull TripEvent e) {
        // do a few available checks
        List<NonStartReasons> reasons = BgTripUtils.getNonStartReasons(e.context);
        // The status is "OK" or the joined reasons, so logPrefChange always gets a non-null value
        // and logs only when it changes or on restart.
        String status = "OK";
        if (reasons.size() > 0) {
            status = StringUtils.getString(reasons);
        }

        logPrefChange(e, "passDriveStartChecks", "BG_TRIP_DETECTOR_FAIL_START_CHECKS_KEY", status);

        // The caller also relies on the persisted status that logPrefChange saves, even when it
        // ignores this result.
        return reasons.isEmpty();
    }

    /**
     * Keeps a user geofence around the last valid location; it needs a cached location and network
     * location enabled.
     */
    private void updateUserGeofence(TripEvent e) {
        Location loc = e.getCachedLocation();
        if (loc != null && AirplaneModeChecker.isNetworkLocationEnabled(e.context)) {

            // Make sure the user geofence is not too close to the parked fence.
            if (parkedFence != null && parkedFence.distanceTo(loc) < 500) {
                CLog.di(e.tag, "updateUserGeofence", "Too close to parked geofence");
                return;
            }

            // update the last valid location
            // or recreate it if it was purged
            LatLngFence fence = Sp.load("USER_FENCE", LatLngFence.class, e.tag);

            // Restart and bootstrap skip the comparison and always register a new fence at the
            // current location.
            if(fence != null && !e.isRestart() && !e.isBootstrap()) {
                float[] result = new float[1];
                android.location.Location.distanceBetween(loc.lat, loc.lon, fence.lat, fence.lon, result);
                float distance = result[0];

                // Inside the radius, the fence is replaced only when accuracy improves by more
                // than 1 m; with a fence accuracy of 40, a new accuracy of 38.5 replaces it and
                // 39.5 only re-saves it.
                if (distance < fenceRadiusMeters) {
                    // only re-create the user geofence if it has the same location but *improved* accuracy
                    // ie keep tracking the last valid location

                    if (e.getCachedLocation().acc < (fence.accuracy - 1)) { // ignore minor differences
                        CLog.di(e.tag, "updateUserGeofence", "replacing existing geofence " + fence + " with " + loc);
                        createUserFence(e,loc, "UPDATE");
                    } else {

                        // it's valid, so *update the time*
                        CLog.di(e.tag, "updateUserGeofence", "update clock existing geofence");
                        // Rebuilt with the same coordinates and accuracy and saved to preferences;
                        // it is not re-registered with the geofencing client.
                        fence = new LatLngFence(fence.lat, fence.lon, fence.accuracy,"USER_FENCE");
                        Sp.save(e.prefsEditor, "USER_FENCE", fence, LatLngFence.class, e.tag);
                    }
                } else if (loc.acc > 250 && fence.accuracy < 150 && ((Clock.now() - fence.ts < 1800 * 1000) || distance<loc.acc)) {
                        // the current location accuracy is too bad, keep the existing fence
                        CLog.di(e.tag, "updateUserGeofence", "ignoring " + loc + " with fence " + fence);

                } else {
                    // user left/is leaving existing geofence
                    // create a new one
                    CLog.di(e.tag, "updateUserGeofence", "exit: lastFence=" + fence + " distance=" + distance + " acc=" + loc.acc);
                    // Any other location outside the radius counts as leaving, so a new exit fence
                    // is placed at the current location.
                    createUserFence(e, loc, "EXIT");
                }
            } else {
                // new fence
                createUserFence(e, loc, "NEW");
            }
        } else {
            CLog.di(e.tag, "updateUserGeofence", "no location or not enabled");
        }
    }

    /**
     * Registers an exit fence at the location and also hands the location to the connection
     * manager.
     */
    private void createUserFence(@NonNull TripEvent e, @NonNull Location loc, @NonNull String reason) {
        LatLngFence fence = new LatLngFence(loc.lat, loc.lon,loc.acc,"USER_FENCE");
        createGeofence(e, fence, 2, reason);
        connectionManager.addNetLocation(loc);

    }

    /**
     * Removes every fence registered through the shared geofence PendingIntent; the stored fence
     * records are deleted only when removal succeeds.
     */
    private void clearGeofences(@NonNull TripEvent e) {
        final CountDownLatch latch = new CountDownLatch(1);
        LocationServices.getGeofencingClient(e.context)
                .removeGeofences(geofencePendingIntent(e.context)).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    CLog.i(e.tag,"clearGeofences success");
                    Sp.deleteSharedPreference(e.prefsEditor, "USER_FENCE", e.tag);
                    Sp.deleteSharedPreference(e.prefsEditor, "PARKED_FENCE", e.tag);
                } else {
                    CLog.e(e.tag, "clearGeofences", task.getException());
                }
                latch.countDown();
            }
        });
        try {
            // Waits at most 10 seconds; the result is not checked, so processing goes on even if
            // removal has not finished.
            latch.await(10, TimeUnit.SECONDS);

        } catch (InterruptedException ex) {
            CLog.e(e.tag,"clearGeofences", ex);
        }
    }

    /**
     * Skips registration entirely when location is disabled, leaving the stored fence unchanged.
     */
    private void createGeofence(@NonNull TripEvent e, @NonNull LatLngFence fence, int transition, @NonNull String reason) {
        if (!AirplaneModeChecker.isLocationEnabled(e.context)) {
            logStateChange(e, "createGeofence", "location not enabled");
            return;
        }

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        String desc = "createGeofence " + reason + " geofence " + fence;
        CLog.i(e.tag,desc);
        // The same description is also passed to CmtService.toast, with false as its last
        // argument.
        CmtService.toast(e.context,e.tag,desc,false);

        // Registering a geofence under an existing request id replaces that fence, so the user and
        // parked fences each keep one registration.
        Geofence.Builder gBuilder =
                new Geofence.Builder().
                        setRequestId(fence.name)
                        .setExpirationDuration(-1L)
                        .setCircularRegion(fence.lat, fence.lon, fenceRadiusMeters);

        gBuilder.setTransitionTypes(transition);
        // The 5-minute loitering delay only matters if dwell transitions are requested.
        gBuilder.setLoiteringDelay((int) TimeUnit.MINUTES.toMillis(5));

        builder.addGeofence(gBuilder.build());

        // An exit fence fires at once if the device is already outside it; any other fence fires
        // at once if the device is already inside.
        builder.setInitialTrigger(transition == 2 ? 2 : 1);

        final GeofencingRequest request = builder.build();

        final CountDownLatch latch = new CountDownLatch(1);
        LocationServices.getGeofencingClient(e.context).addGeofences(request, geofencePendingIntent(e.context))
                .addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // Geofence created.
                    fence.setCreated(true);
                    Sp.save(e.prefsEditor, fence.name, fence, LatLngFence.class, e.tag);
                } else {
                    CLog.e(e.tag, "createGeofence", task.getException());
                }
                latch.countDown();
            }
        });
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e1) {
            CLog.e(e.tag, "createGeofence " + e1.getMessage());
        }
    }

    /**
     * All fences share request code 0 and the same geofence action, so removeGeofences with this
     * intent removes them all.
     */
    private PendingIntent geofencePendingIntent(@NonNull Context context) {
        return PendingIntent.getBroadcast(context, 0,
                buildIntent(context, "com.talvario.bgtripdetector.action.ACTION_GEOFENCE"), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * An unavailable report is ignored while the system setting still says network location is
     * enabled; only a real change updates the flag and fence state.
     */
    private void onNetlocAvailabilityChange(@NonNull TripEvent e, boolean available) {
        if (!available && AirplaneModeChecker.isNetworkLocationEnabled(e.context)) {
            CLog.i(e.tag, "onNetlocAvailabilityChange: ignoring");
            return;
        }

        logStateChange(e, "onNetlocAvailabilityChange", "available=" + available);

        if (netlocAvailable == available) {
            // no change
            return;
        }
        netlocAvailable = available;

        if (!available) {
            // Losing network location drops the user fence record, marks the parked fence not
            // created so dispatchEvent recreates it, and zeroes the request time so location
            // updates restart.
            Sp.deleteSharedPreference(e.prefsEditor, "USER_FENCE", e.tag);
            // keep the parked fence data, marked as not created, so it can be recreated on the next check
            parkedFence = Sp.load("PARKED_FENCE", LatLngFence.class, e.tag);
            if (parkedFence != null) {
                parkedFence.setCreated(false);
                Sp.save(e.prefsEditor, parkedFence.name, parkedFence, LatLngFence.class, e.tag);
            }
            // make sure the location will be re-started
            lastLocationRequestMillis = 0;
        }
    }

    /**
     * Runs for start/stop changes; HIGH recording levels and missing locations leave the fences
     * untouched.
     */
    private void setParkedGeofence(@NonNull TripEvent e) {
        StartStopTuple tuple = e.intent.getParcelableExtra("com.talvario.extra.START_STOP_CHANGE");
        if (tuple.level == RecordingLevel.HIGH) {
            return;
        }

        Location loc = e.getCachedLocation();
        if (loc == null) {
            CLog.w(e.tag, "setParkedGeofence: trip end, but no location");
            return;
        }

        // A real trip ended by tag reuses the stored parked fence; any other real trip places a
        // new parked exit fence at the current location.
        if (!tuple.phantom) {
            if (tuple.method == DriveStartStopMethod.TAG) {
                updateParkedGeofence(e,"TRIP_STOP");
            } else {
                parkedFence = new LatLngFence(loc.lat, loc.lon, loc.acc,"PARKED_FENCE");
                createGeofence(e, parkedFence, 2, "TRIP_STOP");
            }
        } else if (parkedFence == null || parkedFence.distanceTo(loc) < 500) {
            CLog.i(e.tag, "setParkedGeofence: skipping user geofence at end of phantom trip");
        } else {
            CLog.i(e.tag, "setParkedGeofence: setting user geofence at end of phantom trip");
            createUserFence(e, loc, "TRIP_STOP");
        }
    }

    /**
     * Re-registers the stored parked fence with a transition chosen from the current location, or
     * creates one if none exists.
     */
    private void updateParkedGeofence(@NonNull TripEvent e, @NonNull String reason) {

        if (parkedFence == null) {
            parkedFence = Sp.load("PARKED_FENCE", LatLngFence.class, e.tag);
        }

        Location loc = e.getCachedLocation();

        String why = reason;
        int transition;

        if (parkedFence != null) {
            // geofence was created previously
            if (loc == null || parkedFence.distanceTo(loc) <= fenceRadiusMeters) {
                // near the fence or no location: watch for an exit
                transition = 2;
            } else {
                // outside the fence: watch for an entry
                transition = 1;
            }
            createGeofence(e, parkedFence, transition, why);
        } else if (loc != null) {
            parkedFence = new LatLngFence(loc.lat, loc.lon, loc.acc, "PARKED_FENCE");
            createGeofence(e, parkedFence, 2, "INIT");
       }
    }

    /**
     * Reads the stored record, not the in-memory parkedFence, so a fence marked not created after
     * network loss counts as missing.
     */
    private boolean hasCreatedParkedFence(@NonNull TripEvent e) {
        LatLngFence fence = Sp.load("PARKED_FENCE", LatLngFence.class, e.tag);
        return fence!=null && fence.isCreated();
    }

    /**
     * True when any triggering fence of the event is the parked fence; errors while reading the
     * event count as false.
     */
    private boolean isParkedGeofenceEvent(@NonNull TripEvent e) {

        if (e.geofencingEvent == null) {
            return false;
        }
        // could have errors
        try {
            for (Geofence g : e.geofencingEvent.getTriggeringGeofences()) {
                if ("PARKED_FENCE".equals(g.getRequestId())) {
                    return true;
                }
            }
        } catch (Exception ex) {
            CLog.e(e.tag, "Failed to parse geofence event", ex);
        }
        return false;
    }

    /**
     * Keeps the parked fence alternating: after an entry it watches for exit, and after any other
     * transition, dwell included, it watches for entry.
     */
    private void flipParkedGeofence(@NonNull TripEvent e) {
        if (e.geofencingEvent == null) {
            // not a geofence event
            return;
        }

        try {
            boolean parkedEvent = false;
            for (Geofence g : e.geofencingEvent.getTriggeringGeofences()) {
                if ("PARKED_FENCE".equals(g.getRequestId())) {
                    parkedEvent = true;
                }
            }
            if (!parkedEvent) {
                return;
            }

            int geoTrans = e.geofencingEvent.getGeofenceTransition();
            int reverseTrans = geoTrans == 1 ? 2 : 1;

            CmtService.toast(e.context, e.tag,
                    "parked geofence " + (geoTrans == 1 ?
                            "enter" : "exit"), true);

            // Reloaded from preferences, so the flip uses the stored fence rather than the
            // in-memory copy.
            parkedFence = Sp.load("PARKED_FENCE", LatLngFence.class, e.tag);
            if (parkedFence == null) {
                return;
            }

            createGeofence(e, parkedFence, reverseTrans, "FLIP");

        } catch (Exception ex) {
            CLog.e(e.tag, "flipParkedGeofence", ex);
        }
    }

    /**
     * Chooses the activity polling interval: -1 means none, 60 s when forced or in a driving
     * transition outside tag mode, and 10 s whenever a drive is recording.
     */
    private void updateUserActivityRequests(TripEvent e, boolean forceRequest) {

        // Unforced calls within 5 minutes of the last change do nothing unless the event is a
        // start/stop change.
        if (!forceRequest && e.timestampMillis - lastUserActivityRequestMillis < TimeUnit.MINUTES.toMillis(5)
                && !e.action.equals("com.talvario.action.START_STOP_CHANGE")) {
            // wait before reinstating the polling
            return;
        }

        long targetIntervalMillis = -1;

        if (forceRequest || !e.tagMode && TelematicsManager.isEnteredDrivingTransition()) {
            targetIntervalMillis = 60 * 1000;
        }

        if (TelematicsManager.isInDrive()) {
            targetIntervalMillis = 10 * 1000;
        }

        // No request is made when the target matches the confirmed interval; for example, when
        // idle polling is already removed (-1), an idle target of -1 returns here.
        if (targetIntervalMillis == userActivityIntervalMillis) {
            // no change
            return;
        }
        // Recorded before the request completes, so the 5-minute wait applies even if the request
        // fails.
        lastUserActivityRequestMillis = e.timestampMillis;

        if (targetIntervalMillis > 0) {

            final PendingIntent pendingIntent = PendingIntent.getBroadcast(e.context, 0,
                    buildIntent(e.context,"com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY"), PendingIntent.FLAG_CANCEL_CURRENT);
            final long interval = targetIntervalMillis;
            final CountDownLatch latch = new CountDownLatch(1);
            ActivityRecognition.getClient(e.context).requestActivityUpdates(interval, pendingIntent)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        CLog.i(e.tag, "updateUserActivityRequests: " + userActivityIntervalMillis + "->" + interval);
                        // The interval is stored only on success; a failure stores 0 so the next
                        // check sees a difference and requests again.
                        userActivityIntervalMillis = interval;
                    } else {
                        CLog.e(e.tag, "updateUserActivityRequests: " + userActivityIntervalMillis + "->" + interval,
                                task.getException());
                        // next check will request
                        userActivityIntervalMillis = 0;
                    }
                    latch.countDown();
                }
            });
            try {
                latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                CLog.e(e.tag, "updateUserActivityRequests", ex);
            }
        } else {
            // Without polling, activity transitions are re-registered so IN_VEHICLE entries can
            // still arrive.
            removeUserActivityRequests(e, "idle");
            createUserActivityTransitions(e, true);
        }
    }

    /**
     * Registers the transitions from BgTripUtils with a PendingIntent for the transition action;
     * forced calls register even if already created.
     */
    private void createUserActivityTransitions(TripEvent e, boolean forceRequest) {
        if (transitionsCreated && !forceRequest) {
            return;
        }

        final PendingIntent pendingIntent = PendingIntent.getBroadcast(e.context,0,
                    buildIntent(e.context,"com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY_TRANSITION"),PendingIntent.FLAG_CANCEL_CURRENT);
            final CountDownLatch latch = new CountDownLatch(1);
            ActivityRecognition.getClient(e.context)
                    .requestActivityTransitionUpdates(new ActivityTransitionRequest(BgTripUtils.getActivityTransitions()),pendingIntent)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        transitionsCreated = true;
                        CLog.i("BgTripDetector", "createUserActivityTransitions OK " + ServiceUtils.userActivityTransitionsCreatedCount++);
                    } else {
                        CLog.w("BgTripDetector", "createUserActivityTransitions failed");
                    }
                    latch.countDown();
                }
            });
            try {
                latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                CLog.e(e.tag, "createUserActivityTransitions", ex);
            }
    }

    /**
     * Returns true whenever the intent carries a transition result, including a null result or a
     * duplicate, and false otherwise so normal dispatch continues.
     */
    private boolean checkUserActivityTransition(TripEvent e) {
        if (ActivityTransitionResult.hasResult(e.intent)) {
            ActivityTransitionResult result = ActivityTransitionResult.extractResult(e.intent);

            if (result == null) {
                CLog.w(e.tag, "checkUserActivityTransition: null result");
                return true;
            }

            for (ActivityTransitionEvent event : result.getTransitionEvents()) {
                UserActivityTransition utranse = UserActivityTransition.create(event);
                if (utranse != null) {
                    // A transition equal to the last one stops the loop at once, so any later
                    // events in the same result are not processed.
                    if (utranse.equals(TelematicsManager.getLastTransition())) {
                        CLog.i(e.tag, "checkUserActivityTransition: ignoring duplicate " + utranse);
                        return true;
                    }

                    // Stored as the last transition before the age check, so even a stale
                    // transition becomes the one dispatchEvent later consults.
                    TelematicsManager.setLastTransition(utranse);

                    // Only transitions under 60 seconds old act on state; older ones are only
                    // logged.
                    if (utranse.ageSec < 60) {
                        if (utranse.activityType == DetectedActivityType.IN_VEHICLE) {
                            // Entering a vehicle outside a drive clears the previous trip, clears
                            // stillness and, outside tag mode, speeds up polling.
                            if (utranse.transitionType == UserActivityTransitionType.ENTER
                                    && !TelematicsManager.isInDrive()) {
                                // clear the previous trip
                                PhoneOnlyDriveDetector2 detector2 = PhoneOnlyDriveDetector2.getInstance(e.context);
                                detector2.clearPreviousTrip("UA_TRANSITION");

                                StillnessDetector.setDeviceNotStill(e.context,e.prefsEditor,"ua_transition");

                                if (!e.tagMode) {
                                    updateUserActivityRequests(e,true);
                                }
                            }
                            // Any fresh IN_VEHICLE transition, entry or exit, zeroes the request
                            // time so refreshLocationUpdates re-requests location updates
                            // immediately.
                            lastLocationRequestMillis = 0;
                            refreshLocationUpdates(e);
                        }

                        CLog.i(e.tag, "checkUserActivityTransition " + utranse);
                        FraudReporter.reportTransition(utranse);
                    } else {
                        CLog.w(e.tag, "checkUserActivityTransition " + utranse + " (stale)");
                    }
                } else {
                    CLog.w(e.tag, "checkUserActivityTransition null transition. Event=" + event);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stops activity polling; on success the interval becomes -1, matching the idle target so
     * updateUserActivityRequests does not repeat the removal.
     */
    private void removeUserActivityRequests(TripEvent e, @NonNull final String reason) {
        final CountDownLatch latch = new CountDownLatch(1);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(e.context, 0,
                buildIntent(e.context, "com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY"), PendingIntent.FLAG_CANCEL_CURRENT);
        ActivityRecognition.getClient(e.context).removeActivityUpdates(pendingIntent).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    CLog.i(e.tag, "removeUserActivityRequests: removed because " + reason);
                    userActivityIntervalMillis = -1;
                    lastUserActivityRequestMillis = e.timestampMillis;
                } else {
                    CLog.e(e.tag, "removeUserActivityRequests", task.getException());
                    // A failed removal stores 0 so the next polling check sees a difference and
                    // acts again.
                    userActivityIntervalMillis = 0;
                }
                latch.countDown();
            }
        });
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            CLog.e(e.tag, "removeUserActivityRequests", ex);
        }
    }

    /**
     * Returns false only for a geofence error or a location broadcast with no location and
     * availability reported false; disabled network location is recorded but still returns true.
     */
    private boolean checkNetworkLocationAvailability(TripEvent e) {
        if (e.geofencingEvent != null) {
            if (e.geofencingEvent.hasError()) {
                logStateChange(e,"checkNetworkLocationAvailability","error code=" + e.geofencingEvent.getErrorCode());
                onNetlocAvailabilityChange(e,false);
                return false;
            } else {
                logStateChange(e, "checkNetworkLocationAvailability", "enabled");
            }
        }
        if (e.action.equals("com.talvario.bgtripdetector.action.ACTION_LOCATION")) {
            com.google.android.gms.location.LocationAvailability availability = com.google.android.gms.location.LocationAvailability.extractLocationAvailability(e.intent);
            com.google.android.gms.location.LocationResult result = com.google.android.gms.location.LocationResult.extractResult(e.intent);
            android.location.Location loc = null;
            if (result != null) {
                loc = result.getLastLocation();
            }
            if (loc != null) {
                logStateChange(e,"checkNetworkLocationAvailability", "enabled");
                // Stored as uptime, which is why a restart resets it to 0.
                e.prefsEditor.putLong("BG_TRIP_LOCATION_RECEIVED_MILLIS", e.uptimeMillis);
                onNetlocAvailabilityChange(e,true);

                // A fix under 150 m outside a driving transition calls requestLocationUpdates,
                // which removes the updates; the timestamp set next then holds off
                // refreshLocationUpdates for an hour, because the removal callback's zero is
                // written first within the 10-second wait.
                if (loc.getAccuracy() < 150f &&
                        !TelematicsManager.isEnteredDrivingTransition()) {
                    requestLocationUpdates(e);
                }
                lastLocationRequestMillis = e.timestampMillis;
            } else if (availability != null && !availability.isLocationAvailable()) {
                logStateChange(e,"checkNetworkLocationAvailability", "not enabled");
                onNetlocAvailabilityChange(e,false);
                return false;
            }
        }

        if (!AirplaneModeChecker.isNetworkLocationEnabled(e.context)) {
            logStateChange(e,"checkNetworkLocationAvailability", "not enabled");
            onNetlocAvailabilityChange(e,false);
        }
        return true;
    }

    /**
     * Re-requests background location at most once an hour; a timestamp of 0 always passes, since
     * the gap is then far above one hour.
     */
    private void refreshLocationUpdates(TripEvent e) {
        if (e.timestampMillis - lastLocationRequestMillis < 60 * 60 * 1000) {
            return;
        }
        requestOrRemoveLocationUpdates(e, true);
    }

    private void requestLocationUpdates(TripEvent e) {
        requestOrRemoveLocationUpdates(e, false);
    }

    /**
     * Requests or removes the background location updates.
     *
     * @param request true to request, false to stop.
     */
    private void requestOrRemoveLocationUpdates(TripEvent e, boolean request) {
        if (!AirplaneModeChecker.isNetworkLocationEnabled(e.context)) {
            logStateChange(e,"requestOrRemoveLocationUpdates","not enabled");
            lastLocationRequestMillis = 0;
            return;
        }

        final PendingIntent pendingIntent = PendingIntent.getBroadcast(e.context, 0,
                buildIntent(e.context,"com.talvario.bgtripdetector.action.ACTION_LOCATION"), PendingIntent.FLAG_CANCEL_CURRENT);
        long minIntervalMs = 300000;
        long maxIntervalMs = 15 *60 * 1000;
        float minDistanceMeters = 150f;
        // In a driving transition updates come every 5 minutes with a 50 m minimum displacement;
        // otherwise every 15 minutes with 150 m.
        if (TelematicsManager.isEnteredDrivingTransition()) {
            maxIntervalMs = 5 *60 * 1000;
            minDistanceMeters = 50f;
            minIntervalMs = 5 * 60 * 1000;
        } else {
            minIntervalMs = 15 * 60 * 1000;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        if (request) {
            // Request location updates in the background
            LocationServices.getFusedLocationProviderClient(e.context)
                    .requestLocationUpdates(LocationRequest.create().setPriority(102)
                    .setFastestInterval(minIntervalMs).setSmallestDisplacement(minDistanceMeters).setInterval(maxIntervalMs),pendingIntent).addOnCompleteListener(new OnCompleteListener<Void>() {

                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        // The request time is recorded only on success, so a failed request is
                        // retried on the next refresh.
                        lastLocationRequestMillis = e.timestampMillis;
                        logStateChange(e,"requestOrRemoveLocationUpdates", "started");
                    } else {
                        CLog.e(e.tag, "requestOrRemoveLocationUpdates", task.getException());
                    }
                    latch.countDown();
                }
            });
        } else {
            LocationServices.getFusedLocationProviderClient(e.context).removeLocationUpdates(pendingIntent).addOnCompleteListener(new OnCompleteListener<Void>() {

                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        logStateChange(e, "requestOrRemoveLocationUpdates", "stopped");
                        lastLocationRequestMillis = 0;
                    } else {
                        CLog.e(e.tag, "requestOrRemoveLocationUpdates: stop failed", task.getException());
                    }
                    latch.countDown();
                }
            });
        }
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            CLog.e(e.tag,"requestOrRemoveLocationUpdates",ex);
        }
    }

    /**
     * Returns the new activity, or null when the intent has no result or it duplicates the last
     * one; for a new activity it also reports it, saves it as last and stores the receipt uptime.
     */
    private UserActivity saveUserActivity(TripEvent e) {
        if (ActivityRecognitionResult.hasResult(e.intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(e.intent);
            UserActivity usrAct = UserActivity.create(result);
            if (!usrAct.isDuplicate(lastUserActivity)) {
                logUserActivity(usrAct);
                // A still confidence below 95 clears the stillness flag if it is set.
                if (usrAct.isStillConfidence < 95) {
                    if (StillnessDetector.get(e.context).isStill()) {
                        StillnessDetector.setDeviceNotStill(e.context, e.prefsEditor, "ua");
                    }
                }
                lastUserActivity = usrAct;
                e.prefsEditor.putLong("BG_TRIP_UA_RECEIVED_MILLIS", e.uptimeMillis);
                return usrAct;
            }
        } else {
            CLog.w(e.tag, "saveUserActivity: no content");
        }
        return null;
    }

    /**
     * Returns 1 only when a geofence exit and an activity of type IN_VEHICLE, TILTING or STILL
     * both happened within the last 2 minutes, and 2 otherwise.
     */
    private int detectRecentGeoExit(@NonNull TripEvent e) {
        if (e.timestampMillis - lastGeoExitMillis > TimeUnit.MINUTES.toMillis(2)) {
            CLog.di(e.tag, "detectRecentGeoExit", "stale geoexit");
            // For example, an exit 3 minutes ago returns 2 here without consuming it.
            return 2;
        } else if (lastUserActivity == null) {
            CLog.di(e.tag, "detectRecentGeoExit", "no UA");
            return 2;
        } else if (e.timestampMillis - lastUserActivity.ts > 2*60*1000) {
            CLog.di(e.tag, "detectRecentGeoExit", "stale UA");
            return 2;
        }
        int belief = 2;
        switch (lastUserActivity.maxType) {
            case IN_VEHICLE:
                CLog.di(e.tag, "detectRecentGeoExit", "in_vehicle");
                belief = 1;
                break;
            case TILTING:
                CLog.di(e.tag, "detectRecentGeoExit", "tilting");
                belief = 1;
                break;
            case STILL:
                CLog.di(e.tag, "detectRecentGeoExit", "still");
                belief = 1;
                break;
            default:
                // not informative
                CLog.di(e.tag, "detectRecentGeoExit", "type=" + lastUserActivity.maxType);
                belief = 2;
        }
        // Once a fresh activity has been checked, the exit is consumed, so the same exit cannot
        // confirm a second start.
        lastGeoExitMillis = 0;
        return belief;
    }

    private void logUserActivity(UserActivity act) {
        if (act != null) {
            FraudReporter.reportUserActivity(act);
        }
    }

    /**
     * Reports a location only when it differs from the last one reported.
     */
    private void logLocation(@NonNull TripEvent e, Location loc) {
        if (loc != null && !loc.equals(lastLocation)) {
            lastLocation = loc;
            FraudReporter.reportLocation(loc);
        }
    }

    /**
     * Stores and logs a status only when it changes or on restart; a null value removes the key,
     * logging "->OK".
     */
    private void logPrefChange(@NonNull TripEvent e, String prefix, String key, String value) {
        String lastValue = e.prefs.getString(key, null);

        if (value == null) {
            if (lastValue != null || e.isRestart()) {
                CLog.i(e.tag, prefix + " " + lastValue + "->OK");
                e.prefsEditor.remove(key);
            }
        } else {
            if (lastValue == null || !value.equals(lastValue) || e.isRestart()) {
                CLog.w(e.tag, prefix + " " + (lastValue == null ? "OK" : lastValue) + "->" + value);
                e.prefsEditor.putString(key, value);
            }
        }
    }

    /**
     * Keyed by what, so each state is logged again only when its value changes.
     */
    private void logStateChange(@NonNull TripEvent e, @NonNull String what, @NonNull String what2) {
        // in the normal case, want to avoid logging things that don't change between the checks so
        // we don't fill with logs
        if (!what2.equals(lastLoggedValues.get(what))) {
            lastLoggedValues.put(what, what2);
            CLog.i(e.tag, what + ": " + what2);
        }
    }

    /**
     * Explicit intent to BgTripReceiver; PendingIntents built from it differ only by action, which
     * keeps geofence, activity, transition and location registrations apart.
     */
    private Intent buildIntent(@NonNull Context context, @NonNull String action) {
        Intent intent = new Intent(context, BgTripReceiver.class);
        intent.setAction(action);
        return intent;
    }

    /**
     * Known trigger actions pass through; boot completed becomes restart, and any other action or
     * a missing intent becomes bootstrap.
     */
    private String actionFor(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (action.equals("com.talvario.bgtripdetector.action.ACTION_GEOFENCE")
                    || action.equals("com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY")
                    || action.equals("com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY_TRANSITION")
                    || action.equals("com.talvario.bgtripdetector.action.ACTION_LOCATION")
                    || action.equals("com.talvario.action.START_STOP_CHANGE")
                    || action.equals("com.talvario.action.ACTION_BT_AUTO")) {
                // use the same action
                return action;
            } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                // internal processing action
                action = "com.talvario.bgtripdetector.action.ACTION_RESTART";
            } else {
                // internal processing action
                action = "com.talvario.bgtripdetector.action.ACTION_BOOTSTRAP";
            }
            return action;
        } else {
            // internal processing action
            return "com.talvario.bgtripdetector.action.ACTION_BOOTSTRAP";
        }
    }

    private void broadcastLocal(TripEvent e) {
        if (e.intent != null) {
            LocalBroadcastManager.getInstance(e.context).sendBroadcast(e.intent);
        }
    }

    /**
     * Snapshot of one trigger taken when it is queued: timestamps, tag mode, authentication and
     * server flags, whether the main service was running, and a preferences editor whose edits
     * EventProcessor applies after processing.
     */
    class TripEvent {
        /**
         * Guarded by synchronized accessors because the last-location listener writes it apart
         * from the worker thread.
         */
        private Location cachedLocation = null;

        final String tag;   // for logs
        final Context context;
        final Intent intent;
        final TripCompletionCallback listener;
        final String action;
        /**
         * Wall-clock time used for all interval comparisons, such as the 2-minute and 5-minute
         * windows.
         */
        final long timestampMillis;
        final long uptimeMillis;
        final boolean alreadyRunning;
        final boolean tagMode;
        /**
         * Parsed only for geofence actions, and null otherwise; several checks use null to mean
         * "not a geofence event".
         */
        final GeofencingEvent geofencingEvent;
        final boolean authenticated;
        final boolean svrEnabled;
        final SharedPreferences prefs;
        final SharedPreferences.Editor prefsEditor;

        synchronized Location getCachedLocation() {
            return cachedLocation;
        }

        synchronized void setCachedLocation(Location loc) {
            cachedLocation = loc;
        }

        TripEvent(Context context, Intent intent,  TripCompletionCallback listener) {

            this.tag = "BgTripDetector-" + listener.randomTag;

            this.context = context;
            this.intent = intent;
            this.listener = listener;
            this.alreadyRunning = CmtService.isRunning();

            this.action = actionFor(intent);

            this.timestampMillis = System.currentTimeMillis();
            this.uptimeMillis = SystemClock.uptimeMillis();

            this.tagMode = appConfiguration.getActiveDriveDetector() == DriveDetectorType.TAG;
            if (action.equals("com.talvario.bgtripdetector.action.ACTION_GEOFENCE")) {
                this.geofencingEvent = GeofencingEvent.fromIntent(intent);
            } else {
                geofencingEvent = null;
            }
            this.authenticated = appConfiguration.isAuthenticated();
            this.svrEnabled = appConfiguration.isSvrEnabled();
            this.prefs = Sp.get(context);
            this.prefsEditor = prefs.edit();
        }

        @Override
        public String toString() {
            if (intent == null) {
                return "no_intent";
            } else {
                if (intent.getAction() == null) {
                    return "no_action";
                } else {
                    return intent.getAction();
                }
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;

            TripEvent tripEvent = (TripEvent) obj;

            if (intent == null && tripEvent.intent == null) return true;
            if (intent == null || tripEvent.intent == null) return false;
            if (intent.getAction() != null) {
                return intent.getAction().equals(tripEvent.intent.getAction());
            }
            if (tripEvent.intent.getAction() != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = intent != null ? intent.hashCode() : 0;
            return result;
        }

        /**
         * Restart and bootstrap are internal actions produced by actionFor, never raw intent
         * actions.
         */
        private boolean isRestart() {
            return action.equals("com.talvario.bgtripdetector.action.ACTION_RESTART");
        }

        private boolean isBootstrap() {
            return action.equals("com.talvario.bgtripdetector.action.ACTION_BOOTSTRAP");
        }
    }
}
