/*
 * Keeps a local SQLite cache of trip summaries and user trip labels, fills it from server trip
 * lists, and serves ordered, filtered trip lists and the latest trip to the app through background
 * threads, the event bus and callbacks. recordDriveList upserts server summaries into the trips
 * table, records whether any trip in the batch is still waiting for results, stores an end time
 * and five-star streak counts in shared preferences, and posts an event when a trip first turns
 * COMPLETE; heartbeat uses that waiting flag to schedule another pull. Labels the user sets are
 * written to drive_labels marked dirty and sent by SetDriveLabelsTask, while labels from the
 * server are written without the dirty mark. Every read and write of the two tables runs inside a
 * block on mSync, the same lock object handed to the geocode and download managers. Route
 * polylines are cached per trip id in their own preferences file, pruned along with expired trips
 * and cleared on deregistration.
 */
package com.talvario.drivewell.model;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.api.DateTimePosition;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.TripState;
import com.talvario.drivewell.api.TripSummary;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.datamodel.VehicleDb;
import com.talvario.drivewell.datamodel.types.Vehicle;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AppEvent;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.MapDataReader;
import com.talvario.drivewell.model.types.MapScoredTrip;
import com.talvario.drivewell.model.types.MapUnscoredTrip;
import com.talvario.drivewell.model.types.MyStreaks;
import com.talvario.drivewell.model.types.ProcessedTripSummary;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.model.types.TripLabel;
import com.talvario.drivewell.model.types.TripLabelsResponse;
import com.talvario.drivewell.model.types.TripList;
import com.talvario.drivewell.model.types.TripListChange;
import com.talvario.drivewell.model.types.TripListResponse;
import com.talvario.drivewell.model.types.UserTransportationMode;
import com.talvario.drivewell.model.util.PolylineEncoding;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.DriveDb;
import com.squareup.otto.Subscribe;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class TripManager extends AbstractManager {

    private static final String TAG = "TripManager";

    /**
     * Preference key for the end_ts of the newest state-0 trip, written after each recorded batch
     * and read back with a default of 0.
     */
    private static final String LATEST_MM_END_TIME = "com.talvario.drivewell.LATEST_MM_END_TIME";
    /**
     * Preference key for a policy date in epoch milliseconds; getMinStartTime may use it as the
     * lower bound of which trips are listed.
     */
    private static final String TRIP_LIST_POLICY_EFFECTIVE_DATE = "com.talvario.drivewell.TRIP_LIST_POLICY_EFFECTIVE_DATE";
    /**
     * Preference keys for the streak counts computed by updateFactoid; both are written together
     * and only after a scan that finished without error.
     */
    private static final String FACTOID_CURRENT_STREAK = "com.talvario.drivewell.FACTOID_CURRENT_STREAK";
    private static final String FACTOID_BEST_STREAK = "com.talvario.drivewell.FACTOID_BEST_STREAK";

    /**
     * Package-visible so other classes in this package can name the same table.
     */
    static final String DRIVES_TABLE_NAME = "trips";

    static final String DRIVE_LABELS_TABLE_NAME = "drive_labels";

    /**
     * getTrip and dumpDrivesTable read these columns by position, so index 0 is drive_id (aliased
     * to _id for cursor adapters), 18 is tag_mac_address, 29 is star_rating_roads and 30 to 35 are
     * the geocoded start and end places; inserting or reordering an entry shifts every index those
     * methods use.
     */
    private static final String[] DRIVES_PROJECTION = new String[] {
            "drive_id as _id",
            "state",
            "start_ts",
            "start_lat",
            "start_lon",
            "end_ts",
            "end_lat",
            "end_lon",
            "star_rating",
            "trip_distance",
            "tz",
            "processing_sequence",
            "star_rating_accel",
            "star_rating_brake",
            "star_rating_turn",
            "star_rating_speeding",
            "star_rating_motion",
            "night",
            "tag_mac_address",
            "primary_driver",
            "passenger_star_rating",
            "tag_only",
            "classification_label",
            "star_rating_night",
            "star_rating_smoothness",
            "star_rating_awareness",
            "drive_score",
            "passenger_score",
            "stop_reason",
            "star_rating_roads",
            "start_geo_locality",
            "start_geo_admin_area",
            "start_geo_country_code",
            "end_geo_locality",
            "end_geo_admin_area",
            "end_geo_country_code"
    };

    /**
     * updateFactoid reads position 0 (the drive id) and position 6 of this list, so reordering it
     * changes which rating the streaks count.
     */
    private static final String[] RATING_PROJECTION = new String[] {
            "drive_id as _id",
            "star_rating",
            "star_rating_accel",
            "star_rating_brake",
            "star_rating_turn",
            "star_rating_speeding",
            "star_rating_motion",
            "star_rating_night",
            "star_rating_smoothness",
            "star_rating_awareness",
            "drive_score"
    };

    /**
     * getDriveLabel(Cursor) reads positions 1, 2, 4 and 5, getUserTransportationMode reads 2 and
     * dumpDriveLabelsTable reads 0 to 3, so the order must stay fixed.
     */
    private static final String[] DRIVE_LABELS_PROJECTION = new String[] {
            "_id",
            "drive_id",
            "mode",
            "is_dirty",
            "business_mode",
            "business_note"
    };

    /**
     * Created once in the constructor and handed out by getVehicleManager.
     */
    private VehicleTagsManager mVehicleManager;

    /**
     * Receives mSync in its constructor, so its own database work is serialized with this class.
     */
    private GeocodeManager mGeocodeManager;

    /**
     * Also built with mSync; started in onAuthenticated and stopped in onStop, both guarded by
     * mStartedSubmanagers.
     */
    private S3DownloadManager mDownloadManager;

    /**
     * Opened lazily by getPolylineEncodings; keys are drive ids and values are URL-encoded
     * polyline strings.
     */
    private SharedPreferences _polylineEncodings;

    /**
     * Ensures the download manager is started once per start/stop cycle: set in onAuthenticated,
     * cleared in onStop.
     */
    private boolean mStartedSubmanagers = false;

    /**
     * True when the most recent non-empty batch passed to recordDriveList held a
     * WAITING_FOR_RESULTS trip; written under mSync there and read under mSync by heartbeat.
     */
    private boolean mIsDriveInScoring = false;

    /**
     * 90 days as 90 * 24 * 3600 * 1000 = 7,776,000,000 ms; the 90L literal keeps the product in
     * long arithmetic, since it exceeds the int range.
     */
    private long HIDE_OLD_DRIVES_MS = 90L * 24 * 3600 * 1000;  // Hide drives over 90 days old

    /**
     * Serializes every access to the trips and drive_labels tables; monitors are reentrant, so
     * methods holding it can call getTripState or getUserTransportationMode, which lock it again.
     */
    private final Object mSync = new Object();

    private final VehicleDb mVehicleDb;

    /**
     * The vehicle lookup in getTrip goes through mVehicleDb, fetched once here from the model
     * context.
     */
    TripManager(Model model) {
        super(model);
        mVehicleManager = new VehicleTagsManager(model);
        mGeocodeManager = new GeocodeManager(model, mSync);
        mDownloadManager = new S3DownloadManager(model, mSync);

        mVehicleDb = VehicleDb.get(mModel.getContext());
    }

    /**
     * Synchronized so two threads can't both see null and open the file at the same time; mode 0
     * is Context.MODE_PRIVATE.
     */
    private synchronized SharedPreferences getPolylineEncodings() {
        if (_polylineEncodings == null) {
            _polylineEncodings = getModel().getContext().getSharedPreferences("poly_encodings", 0);
        }
        return _polylineEncodings;
    }

    /**
     * Reads the retention period in days (default 30) and subtracts it from the service manager's
     * clock; with 30 days the cutoff is now - 2,592,000,000 ms. Returns 0 without a service
     * manager, and callers treat a value of 0 or less as no expiry at all.
     */
    private long getExpiration() {
        // Trips that started before the returned time are expired
        int days = AppConfiguration.getPreferenceAsPositiveInteger(Sp.get(), 30, "number_days_to_keep_trip", "30");
        if (mModel.getServiceManager() != null )
            return mModel.getServiceManager().getTime() - days * 1000L * 60 * 60 * 24;
        else
            return 0;
    }

    /**
     * Each call asks TripManagerDb for the database tied to the model context, so callers don't
     * hold a reference of their own.
     */
    SQLiteDatabase getDb() {
        return TripManagerDb.getDb(getModel().getContext());
    }

    /**
     * Removes trips whose start_ts is before the expiry cutoff. The cached polylines for those ids
     * are collected first, because once the rows are deleted their drive ids can no longer be
     * found.
     */
    private void clean() {
        // No service manager means no clock, so nothing is deleted rather than comparing against a
        // cutoff of 0.
        if (getExpiration() <= 0 )
            return;

        String[] whereArgs = new String[] {String.valueOf(getExpiration())};
        synchronized(mSync) {
            Cursor cursor = null;
            try {
                cursor = getDb().query(DRIVES_TABLE_NAME, new String[]{"drive_id"}, "start_ts < ?", whereArgs, null, null, null);
                // All removals go into one editor and are applied once after the scan.
                SharedPreferences.Editor editor = getPolylineEncodings().edit();
                if (cursor.moveToFirst()) {
                    do {
                        // Polylines are cached only for trips that were viewed, so an id may have
                        // no entry.
                        if (getPolylineEncodings().contains(cursor.getString(0))) {
                            editor.remove(cursor.getString(0));
                        }
                    } while (cursor.moveToNext());
                }
                editor.apply();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            int count;
            // Same where clause as the query above, so the deleted rows are exactly the ones whose
            // polylines were just removed.
            count = getDb().delete(DRIVES_TABLE_NAME, "start_ts < ?", whereArgs);
            if (count > 0) {
                CLog.i(TAG, "cleaning " + count + " trips from db");
            }
        }
    }

    VehicleTagsManager getVehicleManager() {
        return mVehicleManager;
    }

    @Override
    void onStart() {
        // When not authenticated, nothing more is started here; onAuthStateChange runs
        // onAuthenticated later.
        super.onStart();
        if (mModel.isAuthenticated()) {
            // Delay.OK is passed here, while a fresh login in onAuthStateChange passes Delay.NONE.
            onAuthenticated(Delay.OK);

            // Database work runs on a new thread so onStart returns quickly; only the network
            // calls below go back to the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Hides pending rows stuck more than a day before the last scored drive before
                    // any new data arrives.
                    clearMissedPendingDrives();

                    // push any dirty trip labels to the server
                    boolean push = false;
                    if (!mModel.getTripManager().getChangedDriveLabels().isEmpty()) {
                        push = true;
                    }
                    if (push) {
                        CLog.i(TAG, "dirty trip labels onStart");
                    }
                    final boolean pushLater = push;

                    // the network tasks are started on the main thread
                    getModel().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The bus may have been unregistered while this thread ran, so the
                            // flag is read again on the main thread before scheduling.
                            if (mIsBusRegistered) {
                                // Only one task is scheduled: a push when local label edits are
                                // waiting, otherwise a pull of the server labels.
                                if (pushLater) {
                                    pushDriveLabels(null);
                                } else {
                                    pullTripLabels(Delay.OK, null);
                                }
                            } else {
                                CLog.w(TAG, "OnStartTask: busNotRegistered");
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Passes the current system locale to the geocode manager on every resume, so place names
     * follow a language change made while the app was paused.
     */
    void onResume() {
        mGeocodeManager.setLocale(Locale.getDefault());
    }

    /**
     * Always pulls the trip list; the geocode locale and the download manager are set up only on
     * the first call after start or after onStop reset the flag.
     */
    private void onAuthenticated(Delay minimumDelay) {
        pullTripList(minimumDelay, null);

        if (!mStartedSubmanagers) {
            mGeocodeManager.setLocale(Locale.getDefault());
            mDownloadManager.onStart();

            mStartedSubmanagers = true;
        }
    }

    /**
     * @param completedTrip true if it is a completed trip. Otherwise it is live
     */
    String putPolylineEncoding(String tripUid, MapDataReader mapDataReader, boolean completedTrip) {
        final String polylineEncoding;
        if (completedTrip) {
            MapScoredTrip drive = mapDataReader.getScoredDrive(tripUid);
            if (drive == null || drive.points == null || drive.points.isEmpty()) {
                return null;
            }
            // Uses the one-argument URLEncoder.encode, which encodes with the platform default
            // charset.
            polylineEncoding = URLEncoder.encode(PolylineEncoding.encode(drive.points));
        } else {
            MapUnscoredTrip drive = mapDataReader.getPendingDrive(tripUid);
            if (drive == null || drive.points == null || drive.points.isEmpty()) {
                return null;
            }
            polylineEncoding = URLEncoder.encode(PolylineEncoding.encode(drive.points));
        }
        SharedPreferences.Editor editor = getPolylineEncodings().edit();
        editor.putString(tripUid, polylineEncoding);
        // apply writes to disk asynchronously; the in-memory preferences already hold the value
        // for the next read.
        editor.apply();
        return polylineEncoding;
    }

    /**
     * Once an id is cached, the cached string is returned whatever completedTrip is, so a polyline
     * cached while the trip was live stays in use until the entry is removed.
     */
    public String getPolyline(String tripUid, MapDataReader mapDataReader, boolean completedTrip) {
        if (getPolylineEncodings().contains(tripUid)) {
            return getPolylineEncodings().getString(tripUid, "");
        }

        return putPolylineEncoding(tripUid, mapDataReader, completedTrip);
    }

    void heartbeat() {
        // No pulls are scheduled while signed out.
        if (!mModel.isAuthenticated())
            return;

        boolean isDriveInScoring;
        // The flag is copied under the lock and the lock released before posting, so the main
        // thread never waits on it here.
        synchronized(mSync) {
            isDriveInScoring = mIsDriveInScoring;
        }

        // Keeps polling the trip list only while some trip is waiting for its score;
        // recordDriveList clears the flag once a batch has no such trip.
        if (isDriveInScoring) {
            // get any recent results from the server
            mModel.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (mIsBusRegistered) {
                        pullTripList(Delay.OK, null);
                    }
                }
            });
        }
    }

    @Override
    void onStop() {
        super.onStop();

        // Cleanup, label push and download stop happen only if onAuthenticated started the
        // submanagers, so a signed-out stop does nothing here.
        if (mStartedSubmanagers) {
            // Old rows are deleted on a background thread.
            new Thread(new CleanTask()).start();
            pushDriveLabels(null);

            mDownloadManager.onStop();
            mStartedSubmanagers = false;
        }
    }

    /**
     * Otto bus subscriber; auth states other than the two handled here are ignored.
     */
    @Subscribe
    public void onAuthStateChange(AuthStateChange change) {
        switch (change) {
            case AUTHENTICATED:
                // Delay.NONE so the first trip list after login is fetched at once.
                onAuthenticated(Delay.NONE);
                break;
            case DEREGISTERED:
                deregisterDevice();
                break;
        }
    }

    /**
     * Resets the scoring flag, then empties both tables and the polyline cache so no trip data
     * from the previous registration remains.
     */
    private void deregisterDevice() {
        // reset cached state
        mIsDriveInScoring = false;

        String[] tables = new String[]{ DRIVES_TABLE_NAME,DRIVE_LABELS_TABLE_NAME };
        for (String table : tables) {
            // Each table is cleared in its own try, so a failure on the first still lets the
            // second be cleared.
            try {
                synchronized(mSync) {
                    getDb().delete(table, null, null);
                }
            } catch(Exception ex) {
                CLog.w(TAG, ex.getMessage());
            }
        }

        SharedPreferences.Editor editor = getPolylineEncodings().edit();
        // Clearing the whole file drops every cached polyline at once, including entries whose
        // trips were never stored in the table.
        editor.clear();
        editor.apply();
    }

    /**
     * Otto bus subscriber. Both local and remote changes reload the newest trip and the trip list
     * from the database; a remote change also asks the account manager to refresh the user
     * summary.
     */
    @Subscribe
    public void onTripsChanged(TripListChange change) {
        switch (change) {
            case LOCAL:
                loadMostRecentTrip();
                loadTripList();
                break;
            case REMOTE:
                loadMostRecentTrip();
                loadTripList();

                // refresh the user summary
                if (mModel.getAccountManager() != null) {
                    mModel.getAccountManager().pullUserSummary(Delay.NONE, null);
                }
                break;
        }
    }

    /**
     * Network refresh of the trip list
     *
     * The real work happens in GetDriveListTask
     */
    public void pullTripList(Delay minimumDelay, QueuedNetworkCallback<TripListResponse> callback) {
        // Called before the task is built, so a failing state check stops the request before
        // anything is queued.
        checkState();

        GetDriveListTask task = new GetDriveListTask(minimumDelay, callback, mModel);
        // The scheduler gets the delay and callback as well, so it decides when the task runs and
        // reports to the callback.
        mModel.getTaskScheduler().runTask(task, minimumDelay, callback);
    }

    public void loadTripList() {
        loadTripList(null);
    }

    /**
     * Reads the full visible trip list on a new thread; the TripList is posted on the bus and also
     * handed to the callback, which may be null.
     */
    public void loadTripList(Callback<TripList> callback) {
        checkState();

        new Thread(new LoadTripListTask(null, callback)).start();
    }

    public void loadFilteredTripList(String tagMacAddress) {
        loadFilteredTripList(tagMacAddress, null);
    }

    /**
     * Same as loadTripList but restricted to one vehicle tag; a null or empty tag gives the
     * unfiltered query in getTripsCursor.
     */
    public void loadFilteredTripList(String tagMacAddress, Callback<TripList> callback) {
        checkState();

        new Thread(new LoadTripListTask(tagMacAddress, callback)).start();
    }

    /**
     * Server labels are fetched by GetDriveLabelsTask through the same scheduler as the trip list.
     */
    public void pullTripLabels(Delay minimumDelay, QueuedNetworkCallback<TripLabelsResponse> callback) {
        checkState();

        GetDriveLabelsTask task = new GetDriveLabelsTask(callback, mModel);
        mModel.getTaskScheduler().runTask(task, minimumDelay, callback);
    }

    boolean isS3DownloadRequired() {
        return mDownloadManager.isS3DownloadRequired();
    }

    S3DownloadManager getDownloadManager() {
        return mDownloadManager;
    }

    /**
     * Put any stuck pending drives in the hide state
     */
    private void clearMissedPendingDrives() {
        TripSummary lastProcessedTrip = getLastProcessedTrip();
        if (    lastProcessedTrip == null
                || lastProcessedTrip.end == null
                || lastProcessedTrip.end.ts == null)
            return;
        long cutoffTime = lastProcessedTrip.end.ts.getTime() - 24L*3600*1000;
        ContentValues values = new ContentValues();
        values.put("hide", 1);
        synchronized(mSync) {
            // The hide != 1 condition keeps rows that are already hidden out of the update count.
            getDb().update(DRIVES_TABLE_NAME, values, "state!=0 and start_ts < ? and hide != 1", new String[] { ""+cutoffTime });
        }
    }

    long getNormalizedTime() {
        return mModel.getTime();
    }

    /**
     * Returns the end_ts of the state-0 row with the latest end_ts among those started after
     * getMinStartTime, or -1 when there is none; ordering by end_ts desc with limit 1 lets the
     * database pick it.
     */
    private long computeLatestMMEndTime() {
        long result = -1;
        synchronized(mSync) {
            Cursor cursor = null;
            // quickly find the latest mm end time
            try {
                cursor = getDb().query(DRIVES_TABLE_NAME, new String[]{"drive_id", "end_ts"},
                        "start_ts>? and state=0", getMinStartTimeStringArray(), null, null, "end_ts desc", "1");
                if (cursor.getCount() == 0) {
                    CLog.w(TAG, "getLatestMMEndTime no trips in MM table");
                } else {
                    cursor.moveToNext();
                    cursor.getString(0);
                    long mmEndTime = cursor.getLong(1);
                    result = mmEndTime;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Returns null when no row has this id, and also when the query fails, since the exception is
     * logged rather than thrown.
     */
    public TripState getTripState(String driveId) {
        TripState result = null;
        synchronized(mSync) {
            Cursor cursor = null;
            try {
                cursor = getDb().query(DRIVES_TABLE_NAME, new String[]{"state"}, "drive_id=?", new String[]{"" + driveId}, null, null, null, "1");
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    result = TripState.getDriveState(cursor.getInt(0));
                }
            } catch (Exception ex) {
                CLog.e(TAG, "getTripState " + ex.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Writes a list of TripSummary to the db table.
     *
     * Updates the drive_id entry if already present.
     */
    boolean recordDriveList(List<? extends TripSummary> driveList, int seq, String mode) {
        if (driveList == null || driveList.size() == 0) {
            return false;
        }
        // Read once so every summary in the batch is judged against the same cutoff.
        long expiration = getExpiration();
        int count = 0;
        int updated = 0;
        int skipped = 0;
        int hidden = 0;
        int processedTripCount = 0;
        boolean newResults = false;

        // Manage the trips table
        List<String> tripsToBeDeleted = new ArrayList<>();
        synchronized(mSync) {
            boolean isDriveInScoring = false;
            for (TripSummary summary: driveList) {
                // Each summary has its own try, so one bad entry is logged and the rest of the
                // batch is still written.
                try {
                    ContentValues cv = new ContentValues();

                    if (summary.hide)
                        hidden++;

                    // A missing start or end time is stored as 0 instead of leaving the column
                    // unset.
                    if (summary.start != null && summary.start.ts != null) {
                        cv.put("start_ts", summary.start.ts.getTime());
                    } else {
                        cv.put("start_ts", 0);
                    }

                    if (summary.end != null && summary.end.ts != null) {
                        cv.put("end_ts", summary.end.ts.getTime());
                    } else {
                        cv.put("end_ts", 0);
                    }

                    // A missing state counts as COMPLETE, so such a summary is handled as a scored
                    // trip below.
                    if (summary.tripState == null) {
                        summary.tripState = TripState.COMPLETE;
                    }

                    // if any drive is WAITING_FOR_RESULTS, a drive is in scoring
                    if (summary.tripState == TripState.WAITING_FOR_RESULTS) {
                        isDriveInScoring = true;
                    }

                    // once a drive is COMPLETE, keep it COMPLETE in the local db
                    TripState oldTripState = getTripState(summary.driveId);
                    // A server summary that would move a stored COMPLETE trip back to another
                    // state is skipped, so the score already shown stays in place.
                    boolean leaveComplete = (oldTripState != null && oldTripState == TripState.COMPLETE && summary.tripState != TripState.COMPLETE);

                    // Only applies when an expiry exists; a summary without a start time is never
                    // too old.
                    boolean tooOld = (expiration > 0 && summary.start != null && summary.start.ts != null
                            && summary.start.ts.getTime() < expiration);

                    // Added before the skip test, so completed trips that are too old or already
                    // complete still have their raw drive data deleted.
                    if (summary.tripState == TripState.COMPLETE) {
                        tripsToBeDeleted.add(summary.driveId);
                    }

                    // Skipped summaries write nothing to the row except the hide flag below; their
                    // other columns keep the stored values.
                    if (tooOld || leaveComplete) {
                        if (seq >= 0) {
                            CLog.i(TAG, "SKIP " + summary);
                        }
                        skipped++;

                        // sync the hide status in the local db from the server
                        if ((summary.tripState == TripState.COMPLETE) && summary.hide) {
                            ContentValues values = new ContentValues();
                            values.put("hide", 1);
                            getDb().update(DRIVES_TABLE_NAME, values, "drive_id = ?", new String[]{summary.driveId});
                        }
                        continue;
                    }

                    // A missing start or end position is stored as 0.0 latitude and longitude.
                    cv.put("start_lat", summary.start != null ? summary.start.lat : 0.0);
                    cv.put("start_lon", summary.start != null ? summary.start.lon : 0.0);
                    cv.put("end_lat", summary.end != null ? summary.end.lat : 0.0);
                    cv.put("end_lon", summary.end != null ? summary.end.lon : 0.0);

                    // ensure the tagUid is present
                    cv.put("tag_mac_address", summary.tagMacAddress);

                    if (summary.tripState == TripState.COMPLETE) {
                        // Every COMPLETE summary must be a ProcessedTripSummary; otherwise the
                        // cast throws, the catch logs it and this summary is not written.
                        ProcessedTripSummary processedTripSummary = (ProcessedTripSummary) summary;
                        cv.put("star_rating", processedTripSummary.starRating);
                        cv.put("star_rating_accel", processedTripSummary.starRatingAccel);
                        cv.put("star_rating_brake", processedTripSummary.starRatingBrake);
                        cv.put("star_rating_turn", processedTripSummary.starRatingTurn);
                        cv.put("star_rating_speeding", processedTripSummary.starRatingSpeeding);
                        cv.put("star_rating_motion", processedTripSummary.starRatingPhoneMotion);
                        cv.put("star_rating_night", processedTripSummary.starRatingNight);
                        cv.put("star_rating_smoothness", processedTripSummary.starRatingSmoothness);
                        cv.put("star_rating_awareness", processedTripSummary.starRatingAwareness);
                        cv.put("star_rating_roads", processedTripSummary.starRatingRoads);
                        cv.put("night", processedTripSummary.night ? 1 : 0);
                        cv.put("drive_score", processedTripSummary.score);
                        cv.put("passenger_score", processedTripSummary.passengerScore);
                        // Stop reason and classification columns are written only when present, so
                        // an update leaves their earlier values in place otherwise.
                        if (processedTripSummary.stopReason != null) {
                            cv.put("stop_reason", DriveStartStopMethod.getDriveStartStopMethodCode(processedTripSummary.stopReason));
                        }
                        cv.put("primary_driver", processedTripSummary.primaryDriver ? 1 : 0);
                        cv.put("passenger_star_rating", processedTripSummary.passengerStarRating);
                        cv.put("tag_only", processedTripSummary.tagOnly ? 1 : 0);

                        if (processedTripSummary.classificationLabel != null) {
                            cv.put("classification_label", UserTransportationMode.getUserTransportationModeCode(processedTripSummary.classificationLabel));
                        }

                        // Replaces the server time zone before the tz column is written below.
                        if (processedTripSummary.tagOnly) {
                            // tag-only drives use the device time zone
                            summary.tz = TimeZone.getDefault();
                        }

                        processedTripCount++;
                    } else if ((summary.start == null || summary.start.lat == 0 && summary.start.lon == 0)
                            && (summary.end == null || summary.end.lat == 0 && summary.end.lon == 0)) {
                        // hide unfinished drives without any position
                        cv.put("hide", 1);
                    } else {
                        cv.put("hide", 0);
                    }

                    // A trip with no stored row also counts as newly complete, so the first insert
                    // of a scored trip posts the event.
                    if (summary.tripState == TripState.COMPLETE && oldTripState != TripState.COMPLETE) {
                        newResults = true; // just changed state
                    }

                    cv.put("processing_sequence", summary.processingSequence);
                    cv.put("trip_distance", summary.distanceMapmatchedKm);
                    // A summary without a time zone is stored with the device zone, so getTrip can
                    // always rebuild one from the tz column.
                    if (summary.tz == null) {
                        summary.tz = TimeZone.getDefault();
                    }
                    cv.put("tz", summary.tz.getID());

                    // change the hide state only when the tripState is COMPLETE
                    if (summary.tripState == TripState.COMPLETE) {
                        cv.put("hide", summary.hide ? 1 : 0);
                    }

                    // tripState was set to COMPLETE above when null, so the 0 fallback isn't
                    // reached here.
                    int state = summary.tripState == null ? 0 : TripState.getCode(summary.tripState);
                    cv.put("state", state);

                    // update first and insert only when no row exists, so that columns not set here keep their values
                    if (getDb().update(DRIVES_TABLE_NAME, cv, "drive_id = ?", new String[]{summary.driveId}) == 0) {
                        cv.put("drive_id", summary.driveId);
                        getDb().insert(DRIVES_TABLE_NAME, null, cv);
                        count++;
                    } else {
                        updated++;
                    }
                    CLog.i(TAG, "INCL " + summary);
                } catch (Exception ex) {
                    CLog.e(TAG, "recordDriveList " + ex.getMessage());
                }
            }
            // The flag reflects only this batch: a batch with no waiting trip clears it, which
            // stops the polling in heartbeat.
            mIsDriveInScoring = isDriveInScoring;
        }

        // Track the most recent drive
        try {
            // Runs after the lock is released; computeLatestMMEndTime takes it again for its own
            // query.
            long mmEndTime = computeLatestMMEndTime();
            if (mmEndTime > 0)
                setLatestMMEndTime(mmEndTime);

            // Streaks change only when a scored trip was written, so batches of pending trips skip
            // the recount.
            if (processedTripCount > 0) {
                updateFactoid();
            }
        } catch (Exception ex) {
            CLog.e(TAG, "getLatestMMEndTime exception", ex);
        }

        for (String tripUid: tripsToBeDeleted) {
            // Raw drive data in DriveDb is deleted only after the summary has been handled, and
            // outside mSync.
            DriveDb.get(getModel().getContext()).delete(tripUid);
        }

        CLog.i(TAG, "recordDriveList seq=" + seq + " received="+ driveList.size() + " inserted=" + count + " updated=" + updated + " hidden=" + hidden + " skipped=" + skipped);

        if (newResults) {
            BusProvider.getInstance().post(AppEvent.NEW_DRIVE_RESULTS);
        }

        // True when at least one row was inserted or updated; a batch made only of skipped
        // summaries returns false.
        return (updated > 0) || (count > 0);
    }

    private void setLatestMMEndTime(long mmEndTime) {
        // Stored in the shared preferences from Sp; getLatestMMEndTime reads it back.
        Sp.putSharedPreference(LATEST_MM_END_TIME, mmEndTime, TAG);
    }

    long getLatestMMEndTime() {
        return Sp.get().getLong(LATEST_MM_END_TIME, 0);
    }

    /**
     * Gives the earliest start time a trip may have to be listed. The 90-day window start is used
     * when no policy date is stored, when the policy date is still in the future, or when it is
     * older than 90 days; otherwise the policy date itself. With a policy date 10 days ago it
     * returns that date; with one 100 days ago it returns now minus 90 days. Uses the system
     * clock, not the model time.
     */
    private long getMinStartTime() {
        long policyEffectiveDate = Sp.get().getLong(TRIP_LIST_POLICY_EFFECTIVE_DATE, 0);
        long now = System.currentTimeMillis();
        long oldDateMs = now - HIDE_OLD_DRIVES_MS;

        if (policyEffectiveDate <= 0) {
            return oldDateMs;
        }

        if (now < policyEffectiveDate) {
            return oldDateMs;
        }

        if (policyEffectiveDate < oldDateMs) {
            return oldDateMs;
        }

        return policyEffectiveDate;
    }

    private String[] getMinStartTimeStringArray() {
        return new String[]{"" + getMinStartTime()};
    }

    /**
     * Walks visible state-0 trips newest first, counting only those whose stored user label is
     * DRIVER or missing. A run of values equal to 5 grows the counter, a negative value is passed
     * over without breaking the run, and any other value ends it; the first run ended becomes the
     * current streak and the longest the best. With values 5,5,4,5,5,5,3 the current streak is 2
     * and the best 3; with no rows both are 0.
     */
    private void updateFactoid() {
        int currentStreak = -1;
        int bestStreak = -1;
        int counter = 0;

        synchronized(mSync) {
            Cursor cursor = null;
            try {
                cursor = getDb().query(DRIVES_TABLE_NAME, RATING_PROJECTION, "hide=0 and state=0", null, null, null, "start_ts desc", null);
                while (cursor.moveToNext()) {
                    // Only the drive_labels table is read here; unlike getEffectiveLabel, the
                    // server classification of the trip is not used.
                    UserTransportationMode label = getUserTransportationMode(cursor.getString(0));
                    if (label == null) {
                        label = UserTransportationMode.DRIVER;
                    }
                    if (label != UserTransportationMode.DRIVER) {
                        continue;
                    }
                    float stars = cursor.getFloat(6);
                    if (stars == 5) {
                        counter++;
                    } else if (stars < 0) {
                        continue;
                    } else {
                        if (currentStreak == -1) {
                            currentStreak = counter;
                        }
                        if (bestStreak < counter) {
                            bestStreak = counter;
                        }
                        counter = 0;
                    }
                }
                // final check for the final streak
                if (currentStreak == -1) {
                    currentStreak = counter;
                }
                if (bestStreak < counter) {
                    bestStreak = counter;
                }
            } catch (Exception ex) {
                CLog.e(TAG, "updateFactoid " + ex.getMessage());
                // On a query error nothing is stored or posted, so the last saved streaks stay in
                // place.
                return;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Both counts are 0 or more at this point, since the counter never goes below 0.
        SharedPreferences.Editor edit = Sp.get().edit();
        edit.putInt(FACTOID_CURRENT_STREAK, currentStreak);
        edit.putInt(FACTOID_BEST_STREAK, bestStreak);
        edit.apply();

        MyStreaks myStreaks = new MyStreaks(currentStreak, bestStreak);
        // Subscribers get the new counts on the bus right after they are saved.
        BusProvider.getInstance().post(myStreaks);
    }

    /**
     * Returns the newest visible state-0 trip whose effective label is DRIVER and that is not
     * tag-only, or null when none qualifies or the read fails. Rows are read in start_ts desc
     * order with no limit, stopping at the first match.
     */
    private ProcessedTripSummary getLastProcessedTrip() {
        ProcessedTripSummary result = null;
        synchronized(mSync) {
            Cursor cursor = null;
            try {
                cursor = getTripsCursor(null, 0, true);
                if (cursor.getCount() == 0) {
                    cursor.close();
                } else {
                    while (cursor.moveToNext()) {
                        ProcessedTripSummary trip = getTrip(cursor);
                        if (getEffectiveLabel(trip) == UserTransportationMode.DRIVER && !trip.tagOnly) {
                            result = trip;
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                CLog.e(TAG, "getLastProcessedTrip "+ex.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    public void loadMostRecentTrip() {
        loadMostRecentTrip(null);
    }

    public void loadMostRecentTrip(Callback<ProcessedTripSummary> callback) {
        // Runs on a new thread because getLastProcessedTrip queries the database and may scan many
        // rows.
        new Thread(new LoadMostRecentTripTask(callback)).start();
    }

    /**
     * Returns the newest visible trip of any state, fetched with a limit of 1; null when the table
     * has no visible row in the time window or the read fails.
     */
    ProcessedTripSummary getLatestTrip() {
        ProcessedTripSummary result = null;
        synchronized(mSync) {
            Cursor cursor = null;
            try {
                cursor = getTripsCursor(null, 1, false);
                if (cursor.getCount() != 0) {
                    cursor.moveToNext();
                    result = getTrip(cursor);
                }
            } catch (Exception ex) {
                CLog.e(TAG, "getLatestTrip "+ex.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Logs every non-hidden row; vis tells whether its start time passes the getMinStartTime bound
     * that the trip list queries apply. Column indexes follow DRIVES_PROJECTION.
     */
    public void dumpDrivesTable() {
        long minStartTime = getMinStartTime();
        CLog.i(TAG, "minStartTime=" + minStartTime);
        synchronized(mSync) {
            Cursor cursor = null;
            try {
                cursor = getDb().query(DRIVES_TABLE_NAME, DRIVES_PROJECTION, "hide=0", null, null, null, "start_ts desc", null);
                while (cursor.moveToNext()) {
                    boolean vis = cursor.getLong(2) > minStartTime;
                    CLog.i(TAG,
                            "drive_id=" + cursor.getString(0) + " vis=" + vis
                                    + " state=" + TripState.getDriveState(cursor.getInt(1))
                                    + " start_ts=" + cursor.getLong(2)
                                    + " start_lat=" + cursor.getFloat(3)
                                    + " start_lon=" + cursor.getFloat(4)
                                    + " end_ts=" + cursor.getLong(5)
                                    + " end_lat=" + cursor.getFloat(6)
                                    + " end_lon=" + cursor.getFloat(7)
                                    + " star_rating=" + cursor.getFloat(8)
                                    + " trip_distance=" + cursor.getFloat(9)
                                    + " tz=" + cursor.getString(10)
                                    + " seq=" + cursor.getInt(11)
                                    + " night=" + cursor.getInt(17)
                                    + " mac=" + cursor.getString(18)
                                    + " is_primary_driver=" + cursor.getInt(19)
                                    + " passenger_star_rating=" + cursor.getFloat(20)
                                    + " tag_only=" + cursor.getInt(21)
                                    + " classification_label=" + cursor.getInt(22)
                                    + " star_rating_accel=" + cursor.getFloat(12)
                                    + " star_rating_brake=" + cursor.getFloat(13)
                                    + " star_rating_turn=" + cursor.getFloat(14)
                                    + " star_rating_speeding=" + cursor.getFloat(15)
                                    + " star_rating_motion=" + cursor.getFloat(16)
                                    + " star_rating_night=" + cursor.getFloat(23)
                                    + " star_rating_smoothness=" + cursor.getFloat(24)
                                    + " star_rating_awareness=" + cursor.getFloat(25)
                                    + " star_rating_roads=" + cursor.getFloat(29)
                                    + " drive_score=" + cursor.getFloat(26)
                                    + " stop_reason=" + cursor.getInt(28)
                    );
                }
            } catch (Exception ex) {
                CLog.e(TAG, "dumpDrivesTable " + ex.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Builds a summary from a row read with DRIVES_PROJECTION, so the cursor must come from a
     * query using that projection. Pending state is always false here, and the vehicle is looked
     * up by the tag address in column 18.
     */
    private ProcessedTripSummary getTrip(Cursor cursor) {
        DateTimePosition start = new DateTimePosition(new Date(cursor.getLong(2)),
                (float) cursor.getDouble(3),
                (float) cursor.getDouble(4),
                cursor.getString(30), cursor.getString(31), cursor.getString(32));
        DateTimePosition end = new DateTimePosition(new Date(cursor.getLong(5)),
                (float) cursor.getDouble(6),
                (float) cursor.getDouble(7),
                cursor.getString(33), cursor.getString(34), cursor.getString(35));

        Vehicle vehicle = mVehicleDb.getVehicle(cursor.getString(18));

        return new ProcessedTripSummary(
                cursor.getString(0),               /* getDriveId */
                cursor.getInt(11),                     /* getProcessingSequence */
                false,                                 /* isPendingTrip */
                TimeZone.getTimeZone(cursor.getString(10)),    /* getTimeZone */
                start,                                 /* start */
                end,                                   /* end */
                cursor.getFloat(9),                    /* distance in km */
                TripState.getDriveState(cursor.getInt(1)),    /* getTripState */
                cursor.getFloat(8),                    /* getOverallRating */
                cursor.getFloat(12),                   /* getAccelerationRating */
                cursor.getFloat(13),                   /* getBrakingRating */
                cursor.getFloat(14),                   /* getCorneringRating */
                cursor.getFloat(15),                   /* getSpeedingRating */
                cursor.getFloat(16),                   /* getPhoneMotionRating */
                cursor.getFloat(23),                    /* getNightRating */
                cursor.getFloat(24),                    /* getSmoothnessRating */
                cursor.getFloat(25),                    /* getAwarenessRating */
                cursor.getFloat(29),                    /* getRoadsRating */
                cursor.getInt(17) == 1 ? true : false, /* isNightDrive */
                cursor.getString(18),                        /* getTagmacAddress */
                cursor.getInt(19) == 1,                /* isPrimaryDriver */
                cursor.getFloat(20),                    /* getPassengerStarRating */
                cursor.getInt(21) == 1,                /* isTagOnly */
                UserTransportationMode.getUserTransportationMode(cursor.getInt(22)),   /* getClassificationLabel */
                cursor.getFloat(26),                   /* getScore */
                cursor.getFloat(27),                   /* getPassengerScore */
                DriveStartStopMethod.getDriveStartStopMethod(cursor.getInt(28)),  /* stop reason */
                vehicle                                 /*getVehicle*/
                );
    }

    private Cursor getTripsCursor(String tagMacAddress) {
        return getTripsCursor(tagMacAddress, 0, false);
    }

    /**
     * Builds the trip list query ordered by start_ts desc. A max of 0 or less means no limit, and
     * mmOnly adds state=0. With a tag address given, only that tag's visible trips after the
     * minimum start time are returned and mmOnly is not applied. The caller must close the
     * returned cursor.
     */
    private Cursor getTripsCursor(String tagMacAddress, int max, boolean mmOnly) {
        String limit = (max > 0) ? ("" + max) : null;

        long minStartTime = getMinStartTime();
        if ( tagMacAddress == null || tagMacAddress.isEmpty() ) {
            // depending on the drive detector type and number of vehicle tags present,
            // the simple query for all drives with the minimum time window will either
            // just work, or requires filtering by the list of available vehicle tags

            List<String> tagMacAddresses = VehicleDb.get(mModel.getContext()).getTagMacAddresses();
            // With tag detection and tags [A, B] the selection is "start_ts>? and hide=0 and
            // ((tag_mac_address is null) or (primary_driver=1) or (tag_mac_address in (?,?)))"
            // with arguments [minStartTime, A, B]; one placeholder is added per tag so the values
            // are bound as arguments rather than put into the SQL.
            if (mModel.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG && tagMacAddresses != null && tagMacAddresses.size() > 0) {
                // drive history from all vehicle tags
                List<String> selectionArgs = new ArrayList<>();
                selectionArgs.add("" + minStartTime);
                StringBuilder sb = new StringBuilder();
                sb.append("start_ts>? and hide=0");
                if (mmOnly) {
                    sb.append(" and state=0");
                }
                sb.append(" and (");
                sb.append("(tag_mac_address is null)");
                sb.append(" or (primary_driver=1)");
                sb.append(" or ");

                sb.append("(tag_mac_address in (");
                for (int i = 0; i < tagMacAddresses.size(); i++) {
                    sb.append("?");
                    selectionArgs.add(String.valueOf(tagMacAddresses.get(i)));
                    if (i < tagMacAddresses.size() - 1) {
                        sb.append(",");
                    }
                }
                sb.append("))");
                sb.append(")");
                String pselect = sb.toString();
                return getDb().query(DRIVES_TABLE_NAME, DRIVES_PROJECTION,
                        pselect, selectionArgs.toArray(new String[0]), null, null, "start_ts desc", limit);
            } else {
                // Without tag detection or with no known tags, every visible trip in the time
                // window is listed.
                String mrecorderSelection = "start_ts>? and hide=0";
                if (mmOnly) {
                    mrecorderSelection += " and state=0";
                }
                return getDb().query(DRIVES_TABLE_NAME, DRIVES_PROJECTION,
                        mrecorderSelection, new String[] {""+minStartTime}, null, null, "start_ts desc", limit);
            }
        } else {
            return getDb().query(DRIVES_TABLE_NAME, DRIVES_PROJECTION,
                    "hide=0 and tag_mac_address=? and start_ts>?",
                    new String[] { tagMacAddress, "" + minStartTime },
                    null, null, "start_ts desc", limit
            );
        }
    }

    /**
     * Writes server labels without the dirty mark. A null mode becomes DRIVER, and business mode
     * is written only when the server sent one. Streaks are not recomputed here.
     */
    void recordDriveLabels(List<TripLabel> driveLabels) {
        if (driveLabels == null || driveLabels.size() == 0) {
            return;
        }
        for (TripLabel driveLabel : driveLabels) {
            if (driveLabel.userTransportationMode == null) {
                driveLabel.userTransportationMode = UserTransportationMode.DRIVER;
            }
            if (driveLabel.business != null) {
                setBusinessPrivateMode(driveLabel.driveId, driveLabel.business, driveLabel.businessNote, false);
            }
            setUserTransportationMode(driveLabel.driveId, driveLabel.userTransportationMode, false);
        }
    }

    /**
     * Returns every label row marked dirty, or an empty list when none is; query errors are not
     * caught and reach the caller.
     */
    List<TripLabel> getChangedDriveLabels() {
        synchronized(mSync) {
            List<TripLabel> driveLabels = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = getDb().query(DRIVE_LABELS_TABLE_NAME, DRIVE_LABELS_PROJECTION, "is_dirty=1", null, null, null, null, null);
                while (cursor.moveToNext()) {
                    TripLabel driveLabel = getDriveLabel(cursor);
                    driveLabels.add(driveLabel);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return driveLabels;
        }
    }

    /**
     * Nullable columns become null fields, so a row created only by setBusinessPrivateMode has a
     * null mode unless one was written later.
     */
    private TripLabel getDriveLabel(Cursor cursor) {
        UserTransportationMode userTransportationMode = cursor.isNull(2) ? null : UserTransportationMode.getUserTransportationMode(cursor.getInt(2));
        Boolean business = cursor.isNull(4) ? null : cursor.getInt(4) == 1;
        String businessNote = cursor.isNull(5) ? null : cursor.getString(5);
        TripLabel driveLabel = new TripLabel(cursor.getString(1), userTransportationMode, business, businessNote);
        return driveLabel;
    }

    /**
     * Clears the dirty mark for each given drive id.
     */
    void clearChangedDriveLabels(List<TripLabel> driveLabels) {
        synchronized(mSync) {
            for (TripLabel driveLabel : driveLabels) {
                ContentValues cv = new ContentValues();
                cv.put("is_dirty", 0);
                getDb().update(DRIVE_LABELS_TABLE_NAME, cv, "drive_id = ?", new String[]{driveLabel.driveId});
            }
        }
    }

    /**
     * Returns null when the drive has no label row; it doesn't fall back to the server
     * classification, which getEffectiveLabel does.
     */
    public UserTransportationMode getUserTransportationMode(String driveId) {
        synchronized(mSync) {
            Cursor cursor = null;
            try {
                cursor = getDb().query(DRIVE_LABELS_TABLE_NAME, DRIVE_LABELS_PROJECTION, "drive_id=?", new String[]{driveId}, null, null, null, null);
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    return UserTransportationMode.getUserTransportationMode(cursor.getInt(2));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }
    }

    /**
     * Resolves a trip's label by precedence: the user's stored label, then the server
     * classification for COMPLETE trips, then DRIVER.
     */
    public UserTransportationMode getEffectiveLabel(ProcessedTripSummary drive) {
        UserTransportationMode mode = getUserTransportationMode(drive.driveId);
        if (mode == null && drive.tripState == TripState.COMPLETE) {
            mode = drive.classificationLabel;
        }
        if (mode == null) {
            mode = UserTransportationMode.DRIVER;
        }
        return mode;
    }

    /**
     * Rejects a null or empty id with IllegalStateException; otherwise stores the label as dirty,
     * recomputes streaks and schedules a push.
     */
    public void setUserTransportationMode(String driveId, UserTransportationMode mode) {
        if (driveId == null || driveId.length() == 0) {
            throw new IllegalStateException("driveId cannot be null or empty");
        }
        setUserTransportationMode(driveId, mode, true);
        updateFactoid();
        pushDriveLabels(null);
    }

    /**
     * All ids are labeled first, then streaks are recomputed and a push is scheduled once for the
     * whole set.
     */
    public void setUserTransportationMode(Set<String> driveIds, UserTransportationMode mode) {
        if (driveIds == null || driveIds.size() == 0) {
            throw new IllegalStateException("driveIds cannot be null or empty");
        }
        for (String driveId : driveIds) {
            setUserTransportationMode(driveId, mode, true);
        }
        updateFactoid();
        pushDriveLabels(null);
    }

    /**
     * Upserts the mode column: update first, insert only when no row matched, so business columns
     * in an existing row are kept. With dirty false the is_dirty column is not written, so an
     * update leaves an existing dirty mark as it was.
     */
    private void setUserTransportationMode(String driveId, UserTransportationMode type, boolean dirty) {
        synchronized(mSync) {
            ContentValues cv = new ContentValues();
            cv.put("mode", UserTransportationMode.getUserTransportationModeCode(type));
            if (dirty) {
                cv.put("is_dirty", 1);
            }
            if (getDb().update(DRIVE_LABELS_TABLE_NAME, cv, "drive_id = ?", new String[]{driveId}) <= 0) {
                cv.put("drive_id", driveId);
                getDb().insert(DRIVE_LABELS_TABLE_NAME, null, cv);
            }
        }

        // if the drive is still recording, label the current drive
        if (getTripState(driveId) == TripState.RECORDING) {
            int rows = 0;
            ContentValues cv = new ContentValues();
            cv.put("stop_reason", DriveStartStopMethod.getDriveStartStopMethodCode(DriveStartStopMethod.USER_LABEL));
            synchronized(mSync) {
                rows = getDb().update(DRIVES_TABLE_NAME, cv, "drive_id = ?", new String[]{driveId});
            }
            CLog.i(TAG, "User labeled recording drive mode=" + type);

            // broadcast the label of the recording drive
            Intent intent = new Intent("com.talvario.action.CURRENT_DRIVE_LABELED");
            intent.putExtra("com.talvario.extra.CURRENT_DRIVE_LABEL", type.toString());
            LocalBroadcastManager.getInstance(mModel.getContext()).sendBroadcast(intent);
            CLog.i("TripManager", "setUserTransportationMode updated recording driveId="+driveId+" label="+type+" stop_reason_rows="+rows);
        }
    }

    /**
     * Stores the business flag and note as a dirty local edit and schedules a push.
     */
    public void setBusinessPrivateMode(String driveId, boolean business, String businessNote) {
        setBusinessPrivateMode(driveId, business, businessNote, true);
        pushDriveLabels(null);
    }

    /**
     * Same update-then-insert as the mode upsert; a null note leaves a stored note unchanged
     * instead of clearing it.
     */
    private void setBusinessPrivateMode(String driveId, boolean isBusiness, String businessNote, boolean dirty) {
        ContentValues cv = new ContentValues();
        cv.put("business_mode", isBusiness ? 1 : 0);
        if (businessNote != null) {
            cv.put("business_note", businessNote);
        }
        if (dirty) {
            cv.put("is_dirty", 1);
        }
        synchronized(mSync) {
            if (getDb().update(DRIVE_LABELS_TABLE_NAME, cv, "drive_id = ?", new String[]{driveId}) <= 0) {
                cv.put("drive_id", driveId);
                getDb().insert(DRIVE_LABELS_TABLE_NAME, null, cv);
            }
        }
    }

    /**
     * Returns the full label row for the drive, or null when none exists.
     */
    public TripLabel getDriveLabel(String driveId) {
        synchronized(mSync) {
            Cursor cursor = null;
            // try to find the value in the drive labels table
            try {
                cursor = getDb().query(DRIVE_LABELS_TABLE_NAME, DRIVE_LABELS_PROJECTION, "drive_id=?", new String[]{driveId}, null, null, null, null);
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    TripLabel driveLabel = getDriveLabel(cursor);
                    return driveLabel;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }
    }

    /**
     * Logs every label row with its raw mode code, its resolved mode and the dirty flag.
     */
    public void dumpDriveLabelsTable() {
        CLog.i(TAG, "dumpDriveLabelsTable");
        synchronized(mSync) {
            Cursor cursor = null;
            try {
                cursor = getDb().query(DRIVE_LABELS_TABLE_NAME, DRIVE_LABELS_PROJECTION, null, null, null, null, null, null);
                int count = 0;
                while (cursor.moveToNext()) {
                    CLog.i(TAG, count + " " + cursor.getInt(0)
                                    + " " + cursor.getString(1)
                                    + " " + cursor.getInt(2)
                                    + " " + UserTransportationMode.getUserTransportationMode(cursor.getInt(2))
                                    + " is_dirty=" + cursor.getInt(3)
                    );
                    count++;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Stored as epoch milliseconds; getMinStartTime reads it again on each query.
     */
    void setPolicyEffectiveDate(Date policyEffectiveDate) {
        Sp.putSharedPreference(TRIP_LIST_POLICY_EFFECTIVE_DATE, policyEffectiveDate.getTime(), TAG);
    }

    public GeocodeManager getGeocodeManager() {
        return mGeocodeManager;
    }

    /**
     * Uses runUniqueTask, while the pulls above use runTask with a delay.
     */
    public void pushDriveLabels(QueuedNetworkCallback<TripLabelsResponse> callback) {
        SetDriveLabelsTask task = new SetDriveLabelsTask(callback, mModel);
        mModel.getTaskScheduler().runUniqueTask(task, callback);
    }

    /**
     * Loads the visible trips, optionally for one tag, while holding mSync, then posts the
     * TripList on the bus and hands the same object to the callback.
     */
    private class LoadTripListTask implements Runnable {
        final String tagMacAddress;
        final Callback<TripList> callback;

        LoadTripListTask(String tagMacAddress, Callback<TripList> callback) {
            this.tagMacAddress = tagMacAddress;
            this.callback = callback;
        }

        @Override
        public void run() {
            List<TripSummary> result = new ArrayList<>();
            synchronized(mSync) {
                Cursor cursor = null;
                try {
                    cursor = getTripsCursor(tagMacAddress);
                    while (cursor.moveToNext()) {
                        ProcessedTripSummary summary = getTrip(cursor);
                        result.add(summary);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            // The cursor is closed and the lock released before anything is posted, so subscribers
            // never wait on mSync.
            TripList tripList = new TripList(result, tagMacAddress);
            BusProvider.getInstance().post(tripList);
            postToUiThread(callback, tripList);
        }
    }

    /**
     * Loads the last scored driver trip in the background and posts an empty ProcessedTripSummary
     * instead of null, so the bus and callback always receive an object.
     */
    private class LoadMostRecentTripTask implements Runnable {
        final Callback<ProcessedTripSummary> callback;

        private LoadMostRecentTripTask(Callback<ProcessedTripSummary> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            ProcessedTripSummary result = getLastProcessedTrip();
            if (result == null) {
                result = new ProcessedTripSummary();
            }
            BusProvider.getInstance().post(result);
            postToUiThread(callback, result);
        }
    }

    /**
     * Runs clean on the thread started by onStop.
     */
    private class CleanTask implements Runnable {
        @Override
        public void run() {
            clean();
        }
    }
}
