/*
 * Connects the app's model layer to the background telematics services by turning their state into
 * event-bus posts and TelematicsServiceListener callbacks. onStart registers a local broadcast
 * receiver that converts service intents into those events, and onStop unregisters it. A periodic
 * heartbeat polls the drive database, starts a sync of trips left waiting for upload when no drive
 * is running and the network is up, refreshes the tag connection state under the tag detector, and
 * re-posts the standby end time while a standby duration is stored. The loadOffDuty,
 * loadStandbyEndTime and loadTagSummaries loaders each start a new thread and pass their result
 * both to the bus and to postToUiThread with the optional callback.
 */
package com.talvario.drivewell.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.api.TripState;
import com.talvario.drivewell.api.TripSummary;
import com.talvario.drivewell.common.BatteryReader;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.BatteryState;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.DriverSchedule;
import com.talvario.drivewell.model.types.ServiceRunningState;
import com.talvario.drivewell.model.types.StandbyEndDate;
import com.talvario.drivewell.model.types.TagStateChange;
import com.talvario.drivewell.model.types.TagSummaries;
import com.talvario.drivewell.model.types.TelematicsServiceListener;
import com.talvario.drivewell.model.types.TripListChange;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.ConnectionManager;
import com.talvario.drivewell.service.DriveDb;
import com.talvario.drivewell.service.TelematicsManager;
import com.talvario.drivewell.service.bgtripdetector.BgTripReceiver;
import com.talvario.drivewell.service.config.ConfigFetchJobService;
import com.talvario.drivewell.service.fleet.FleetScheduleManager;
import com.talvario.drivewell.service.standby.StandbyModeManager;
import com.talvario.drivewell.service.stillness.StillnessDetector;
import com.talvario.drivewell.service.tag.TagStatusManager;
import com.talvario.drivewell.service.ticks.TickUploadCallback;
import com.talvario.drivewell.service.ticks.TickUploadJobService;
import com.talvario.drivewell.service.ticks.TickUploader;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TelematicsServiceManager extends AbstractManager {

    private static final String TAG = "TelematicsServiceManager";
    /**
     * Shared-preference key for the standby duration; an absent key reads as 0, which the class
     * treats as normal operation.
     */
    static final String PREF_STANDBY_DURATION_MINUTES =
            "com.talvario.drivewell.PREF_STANDBY_DURATION_MINUTES";
    /**
     * Assigned lazily in heartbeat, and only when the active detector is TAG, so it can stay null
     * and the tag getters then return null or false.
     */
    private TagStatusManager mTagStatusManager;
    /**
     * Remembers the last trip list and metadata end time that were published, so a poll that finds
     * nothing new sends no notification.
     */
    private final TripListComparator mTripListComparator = new TripListComparator();
    private final TelematicsServiceListener mListener;
    private VehicleTagsManager mVehicleManager;
    private final StandbyModeManager mStandbyModeManager;
    /**
     * Alias of this used as the lock object, so synchronized(mManager) is the same monitor as
     * synchronized(this).
     */
    private final TelematicsServiceManager mManager = this;
    private BroadcastReceiver mBroadcastReceiver = null;
    /**
     * Lets onStop run without a matching onStart, or twice, without calling unregisterReceiver on
     * a receiver that is not registered.
     */
    private boolean mBroadcastReceiverIsRegistered = false;

    TelematicsServiceManager(Model model, VehicleTagsManager vehicleManager){
        super(model);
        this.mVehicleManager = vehicleManager;
        mListener = model.getModelConfig().getListener();
        mStandbyModeManager = StandbyModeManager.get(mContext);
    }

    public long getTime() {
        return Clock.now();
    }

    void onCreate() {
    }

    @Override
    void onStart() {
        super.onStart();
        CLog.i(TAG, "onStart");

        registerServiceReceiver();

        // Clears a stale stored duration: if the preference still holds, say, 30 minutes but the
        // standby manager reports no standby, both the manager and the preference are reset to 0.
        if (!mStandbyModeManager.isInStandby() && getStandbyDurationMinutes()>0) {
            setStandbyDurationMinutes(0);
        }

        // Same rule as getRecordingLevel: HIGH while a drive is in progress, otherwise LOW.
        RecordingLevel level = TelematicsManager.isInDrive() ? RecordingLevel.HIGH : RecordingLevel.LOW;
        setRecordingLevel(level);

        // A null callback means the battery state goes only to the bus and the listener.
        loadBatteryState(null);

        // Marks the device as not still with the reason "app_fg" and then pokes the background
        // trip receiver.
        StillnessDetector.setDeviceNotStill(mContext, null, "app_fg");
        BgTripReceiver.poke("TelematicsServiceManager", mContext);
    }

    @Override
    void onStop() {
        super.onStop();
        CLog.i(TAG, "onStop");
        unregisterServiceReceiver();
    }

    public void onResume() {
        notifyForeground(true);
    }

    public void onPause() {
        notifyForeground(false);
    }

    /**
     * Runs in order: trip list poll and upload check, tag state refresh under the TAG detector,
     * then the standby end time while a duration is stored.
     */
    void heartbeat() {
        pollDriveList();

        if (mModel.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG) {
            // Creation happens under the same monitor the tag getters use, so they see either null
            // or the finished instance.
            synchronized(mManager) {
                if (mTagStatusManager==null) {
                    mTagStatusManager = TagStatusManager.get(mContext);
                }
            }
            String macAddr = mTagStatusManager.getConnectedTagMacAddress();
            // Posts CONNECTED or DISCONNECTED on every heartbeat, even when the state has not
            // changed.
            setConnectedTagMacAddress(macAddr);
        }

        // postStandbyEndTime deletes the stored duration once the end time reads 0, which stops
        // these calls on later heartbeats.
        if (getStandbyDurationMinutes()>0) {
            postStandbyEndTime(null);
        }
    }

    /**
     * Reads the latest metadata end time before the pending list; both feed mTripListComparator,
     * so a change in either one republishes the list.
     */
    private void pollDriveList() {
        long endTimeMetadata = mModel.getTripManager().getLatestMMEndTime();

        List<TripSummary> list = DriveDb.get(mContext).getPendingDriveSummaries();
        if (list != null && list.size()>0) {
            //  it's possible to have pending trips (e.g. due to upload failures) that would otherwise
            //  be invisible in the list.  We make sure those trips are uploaded if the network is
            //  available and we are *not* in a drive
            int ncount = 0;
            for (TripSummary td : list) {
                // Trips without an end timestamp are never counted, since their age cannot be
                // computed.
                if (td.tripState == TripState.WAITING_FOR_UPLOAD && td.end != null && td.end.ts != null) {
                    long then = td.end.ts.getTime();
                    // make sure we're not asking for trips that are too recent
                    if (then + 60*1000 < new Date().getTime()) {
                        ncount++;
                    }
                }
            }
            if (ncount>0) {
                if (!TelematicsManager.isInDrive()) {
                    if (ConnectionManager.get(mContext).isNetworkAvailable()) {
                        // Copied into a final local so the anonymous callback can capture it for
                        // its log message.
                        final int waitingForUploadCount = ncount;
                        TickUploadCallback callback = new TickUploadCallback() {
                            @Override
                            public void finished(boolean needsReschedule) {
                                CLog.w(TAG, "pollDriveList: sync " + waitingForUploadCount + " trips waiting, " +
                                        "needsReschedule=" + needsReschedule);
                                // After the sync ends, the trip upload job is scheduled and given
                                // the sync's needsReschedule flag.
                                TickUploadJobService.scheduleTripUpload(mContext, needsReschedule);
                            }
                        };
                        TickUploader.get(mContext).sync(callback);
                        CLog.w(TAG, "pollDriveList: sync " + ncount + " trips waiting");
                    }
                }
            }
        }

        // Returns null when the metadata end time matches the previous call and the list is equal
        // element by element; a null list also yields null, so nothing is recorded or posted.
        List<TripSummary> list2 = mTripListComparator.update(list, endTimeMetadata);
        if (list2 != null && list2.size() > 0) {
            mModel.getTripManager().recordDriveList(list2, -1, TAG);
            BusProvider.getInstance().post(TripListChange.LOCAL);
            if (mListener!=null) {
                mListener.onTripListChanged(list2);
            }
        }
    }

    /**
     * Posts the recording level to the bus and notifies the listener
     */
    void setRecordingLevel(RecordingLevel level) {
        // Called on start, from the RECORDING_STATE_CHANGE broadcast, and by other model code; the
        // bus gets the level before the listener.
        BusProvider.getInstance().post(level);
        if (mListener!=null) {
            mListener.onRecordingLevelChanged(level);
        }
    }

    /**
     * Computed from the live drive state on each call, not from the last level that was posted.
     */
    public RecordingLevel getRecordingLevel() {
        return TelematicsManager.isInDrive() ? RecordingLevel.HIGH : RecordingLevel.LOW;
    }

    public String getConnectedTagMacAddress() {
        synchronized(mManager) {
            if (mTagStatusManager== null) {
                return null;
            }
            return mTagStatusManager.getConnectedTagMacAddress();
        }
    }

    public boolean isTagConnected() {
        synchronized(mManager) {
            if (mTagStatusManager == null) {
                return false;
            }
            return mTagStatusManager.isConnected();
        }
    }

    /**
     * A null address means disconnected; any non-null value, even an empty one, means connected.
     */
    void setConnectedTagMacAddress(String macAddress) {
        boolean connected = macAddress!=null;
        TagStateChange change = connected ? TagStateChange.CONNECTED : TagStateChange.DISCONNECTED;
        BusProvider.getInstance().post(change);
        if (mListener!=null) {
            mListener.onTagStateChange(change);
        }
    }

    /**
     * Schedule the ConfigFetchJobService so that we fetch the latest cloud configuration
     */
    public void forceConfigRefresh() {
        ConfigFetchJobService.schedule(mContext);
    }

    public void uploadDeviceLogs() {
        CLog.i(TAG, "uploadDeviceLogs");
        CLog.rotate(true);
    }

    /**
     * @return the stored standby duration in minutes, 0 if not in standby
     */
    public int getStandbyDurationMinutes() {
        return Sp.get().getInt(PREF_STANDBY_DURATION_MINUTES, 0);
    }

    /**
     * @param minutes how long to go to standby for. 0 for normal operation
     */
    public void setStandbyDurationMinutes(int minutes) {
        // The standby manager is updated first; a value of 0 then removes the key rather than
        // storing 0, and any other value, negative included, is stored as given.
        mStandbyModeManager.setStandbyMinutes(minutes);

        if (minutes==0) {
            Sp.deleteSharedPreference(PREF_STANDBY_DURATION_MINUTES, TAG);
        }
        else {
            Sp.putSharedPreferenceInt(PREF_STANDBY_DURATION_MINUTES, minutes, TAG);
        }
    }

    public void loadOffDuty() {
        loadOffDuty(null);
    }

    public void loadOffDuty(Callback<DriverSchedule> callback) {
        // checkState runs on the caller's thread before the worker starts, so any failure it
        // raises reaches the caller and not the worker.
        checkState();
        Thread t = new Thread(new LoadOffDutyTask(callback));
        t.start();
    }

    public void loadStandbyEndTime() {
        loadStandbyEndTime(null);
    }

    public void loadStandbyEndTime(Callback<StandbyEndDate> callback) {
        // Unlike the other thread-based loaders, this one does not call checkState.
        Thread t = new Thread(new LoadStandbyEndTimeTask(callback));
        t.start();
    }

    /**
     * Runs on a LoadStandbyEndTimeTask thread or on the heartbeat's thread; the StandbyEndDate is
     * posted even when the end time is 0.
     */
    private void postStandbyEndTime(Callback<StandbyEndDate> callback) {
        long endTime = StandbyModeManager.get(mContext).getStandbyEndTime();
        if (endTime==0) {
            Sp.deleteSharedPreference(PREF_STANDBY_DURATION_MINUTES, TAG);
        }
        StandbyEndDate result = new StandbyEndDate(endTime);
        BusProvider.getInstance().post(result);
        postToUiThread(callback, result);
    }

    public void loadBatteryState() {
        loadBatteryState(null);
    }

    /**
     * Runs synchronously on the caller's thread, and hands the result to callback.post directly
     * rather than through postToUiThread.
     */
    public void loadBatteryState(Callback<BatteryState> callback) {
        BatteryState state = BatteryReader.isBatteryOkToRecordDrive(getModel().getContext()) ?
                BatteryState.OK : BatteryState.LOW;
        BusProvider.getInstance().post(state);
        if (callback!=null) {
            callback.post(state);
        }
        if (mListener!=null) {
            mListener.onBatteryStateChange(state);
        }
    }

    public void loadTagSummaries() {
        loadTagSummaries(null);
    }
    public void loadTagSummaries(Callback<TagSummaries> callback) {
        checkState();
        Thread t = new Thread(new LoadTagSummariesTask(callback));
        t.start();
    }


    /**
     * Listens for six actions; each call builds a new receiver and keeps it in mBroadcastReceiver
     * for unregisterServiceReceiver.
     */
    private void registerServiceReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.TAG_CONNECTED");
        filter.addAction("com.talvario.action.ACTION_SERVICE_RUNNING");
        filter.addAction("com.talvario.action.CONFIGURATION_CHANGED");
        filter.addAction("com.talvario.action.RECORDING_STATE_CHANGE");
        filter.addAction("com.talvario.action.LOCAL_TRIP_LIST_CHANGED");
        filter.addAction("action.ACTION_BATTERY_STATUS");
        BroadcastReceiver receiver = getBroadcastReceiver();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, filter);
        mBroadcastReceiver = receiver;
        mBroadcastReceiverIsRegistered = true;
    }

    private void unregisterServiceReceiver() {
        if (mBroadcastReceiverIsRegistered) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiverIsRegistered = false;
        }
    }

    private BroadcastReceiver getBroadcastReceiver() {
        return new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.talvario.action.RECORDING_STATE_CHANGE")) {
                    // Null when the extra is missing, and setRecordingLevel passes it on
                    // unchanged.
                    RecordingLevel level = intent.getParcelableExtra("com.talvario.extra.RECORDING_STATE_CHANGE_DATA");
                    setRecordingLevel(level);
                }
                else if (action.equals("com.talvario.action.CONFIGURATION_CHANGED")) {
                    // configuration changes need no handling here
                }
                else if (action.equals("action.ACTION_BATTERY_STATUS")){
                    // The battery state comes from the recording-active flag, and a missing flag
                    // gives LOW; unlike loadBatteryState, the listener is not told.
                    boolean isRecording = intent.getBooleanExtra("extra.EXTRA_IS_RECORDING_ACTIVE", false);
                    BusProvider.getInstance().post(isRecording ? BatteryState.OK : BatteryState.LOW);
                }
                else if (action.equals("action.TAG_CONNECTED")) {
                    boolean connected = intent.getBooleanExtra("extra.TAG_CONNECTED_STATE", false);
                    String mac = intent.getStringExtra("extra.TAG_CONNECTED_MAC");
                    // The address is dropped when the connected flag is false or missing, so the
                    // state becomes DISCONNECTED even if an address was sent.
                    setConnectedTagMacAddress(connected ? mac : null);
                }
                else if (action.equals("com.talvario.action.ACTION_SERVICE_RUNNING")) {
                    boolean isRunning = intent.getBooleanExtra("com.talvario.extra.EXTRA_IS_SERVICE_RUNNING", false);
                    // A missing extra defaults to false and posts NOT_RUNNING.
                    BusProvider.getInstance().post(isRunning ? ServiceRunningState.RUNNING : ServiceRunningState.NOT_RUNNING);
                }
                else if (action.equals("com.talvario.action.LOCAL_TRIP_LIST_CHANGED")) {
                    ((AppModel) mModel).heartbeatNow();
                }
                else {
                    CLog.w(TAG, "Unhandled action " + action);
                }
            }
        };
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process with the
     * same action see it.
     */
    private void notifyForeground(boolean isForeground) {
        Intent intent = new Intent("com.talvario.action.APP_FOREGROUND");
        intent.putExtra("com.talvario.extra.APP_FOREGROUND", isForeground);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }


    /**
     * Fetches the tag summary list on a worker thread and sends it to the bus and then to the
     * optional callback.
     */
    class LoadTagSummariesTask implements Runnable {

        private final Callback<TagSummaries> callback;

        public LoadTagSummariesTask(Callback<TagSummaries> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // The heartbeat sets mTagStatusManager only under the TAG detector, so the shared
            // instance is asked directly.
            TagSummaries result = new TagSummaries(TagStatusManager.get(getModel().getContext()).getTagSummaryList());
            BusProvider.getInstance().post(result);
            postToUiThread(callback, result);
        }
    }

    /**
     * Lets postStandbyEndTime run off the caller's thread for loadStandbyEndTime.
     */
    class LoadStandbyEndTimeTask implements Runnable {
        final Callback<StandbyEndDate> callback;

        public LoadStandbyEndTimeTask(Callback<StandbyEndDate> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            postStandbyEndTime(callback);
        }
    }

    /**
     * Maps the fleet schedule to OFF_DUTY or ON_DUTY on a worker thread, then posts it to the bus
     * and the optional callback.
     */
    class LoadOffDutyTask implements Runnable {
        final Callback<DriverSchedule> callback;

        public LoadOffDutyTask(Callback<DriverSchedule> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            FleetScheduleManager fleetManager = FleetScheduleManager.get(mContext);
            DriverSchedule result = fleetManager.isOffDuty() ? DriverSchedule.OFF_DUTY : DriverSchedule.ON_DUTY;
            BusProvider.getInstance().post(result);
            postToUiThread(callback, result);
        }
    }




    class TripListComparator {
        List<TripSummary> list;
        /**
         * Starts at -1 with a null list; since isEqual treats null as unequal, the first call to
         * update always returns its list.
         */
        long endTimeMetadata = -1;

        List<TripSummary> update(List<TripSummary> orig, long endTimeMetadata) {
            // Example: after a call with 5000 and [A, B], a second call with 5000 and an equal [A,
            // B] returns null, while 6000 with the same list returns the list.
            if (this.endTimeMetadata==endTimeMetadata && isEqual(this.list, orig)) {
                return null;
            }
            // Keeps a reference to the caller's list, not a copy, for the next comparison.
            this.list = orig;
            this.endTimeMetadata = endTimeMetadata;
            return orig;
        }

        boolean isEqual(List<TripSummary> listA, List<TripSummary> listB) {
            // Null on either side counts as unequal, so a null list is never treated as unchanged.
            if (listA==null || listB==null) return false;
            if (listA.size() != listB.size()) return false;
            Iterator<TripSummary> ia = listA.iterator();
            Iterator<TripSummary> ib = listB.iterator();
            // Both iterators advance in step, so order matters, and the size check above means ib
            // never runs out first.
            while (ia.hasNext()) {
                TripSummary a = ia.next();
                TripSummary b = ib.next();
                if (!a.equals(b)) return false;
            }
            return true;
        }
    }

}
