/*
 * Keeps at most one live Bluetooth LE connection to a tag and groups those connections into trips.
 * Scan results reach acceptsTag, which filters by advertising flags, blacklist, whitelist, company
 * and status-manager delay; onTagFound then starts a TagConnectionThread, and
 * resumePhoneConnection can instead adopt a GATT link the phone already holds. The connection
 * thread reports back through connectionListener, which starts or continues a trip and broadcasts
 * the connection state. On disconnect the trip is handed to EndTripTask, which polls on the
 * controller's own handler thread until the car stops or a hard deadline passes. Location fixes
 * enter through onLocation and go to both the connection and the trip, and mutable connection and
 * trip state is guarded by the instance monitor that lock also names.
 */
package com.talvario.drivewell.service.tag;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.api.TagConstants;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.AutoStartReceiver;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.DriveDb;
import com.talvario.drivewell.service.FlagState;
import com.talvario.drivewell.service.TelematicsManager;
import com.talvario.drivewell.service.btscan.BtScanManager;
import com.talvario.drivewell.service.drivedetect.PhoneOnlyDriveDetector2;
import com.talvario.drivewell.service.impact.ImpactManager;
import com.talvario.drivewell.service.stillness.StillnessDetector;
import com.talvario.drivewell.service.tuple.Location;
import com.talvario.drivewell.service.tuple.StartStopTuple;
import com.talvario.drivewell.service.types.LatLngFence;
import com.talvario.drivewell.service.types.TagImpactData;
import com.talvario.drivewell.service.types.TagStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Manages current and scheduled connections to tags.
 */
@TargetApi(18)
public class TagController extends FlagState implements TagScanCallback
{
    private static final String TAG = "TagController";

    /**
     * Application context, so the singleton keeps no activity or service context alive.
     */
    public final Context context;
    /**
     * Handler on the controller's own HandlerThread; EndTripTask's delayed checks run on it, and
     * each TagConnectionThread is given it.
     */
    public final Handler handler;
    private final Configuration configuration;
    private final TagStatusManager statusManager;
    /**
     * Alias for this, so synchronized(lock) blocks and the synchronized instance methods share one
     * monitor and exclude each other.
     */
    private final TagController lock = this;
    private final TagBlacklist blacklist;

    /* a trip represents a period of activity centered on connecting with a tag */
    private TagInfo trip;
    /**
     * Replaced only once the previous thread reports DISCONNECTED, and set to null in
     * onTagDisconnected for the current thread.
     */
    private TagConnectionThread connection; /* non null when attached */

    private static TagController instance;
    /**
     * A single reused task, so handler.removeCallbacks(endTripTask) drops any of its pending runs
     * before it is posted again.
     */
    private final EndTripTask endTripTask=new EndTripTask();

    /**
     * The context matters only on the first call; later calls return the same controller whatever
     * context they pass.
     */
    public synchronized static TagController getInstance(Context context) {
        if(instance==null) {
            instance = new TagController(context);
            CLog.i("TagController", "creating");
        }
        return instance;
    }

    /**
     * Synchronized on the class rather than the instance; reports false until getInstance has run.
     */
    public synchronized static boolean isConnected() {
        if(instance==null) {
            return false;
        }
        return instance.getConnectionState()==ConnectionState.CONNECTED;
    }

    /**
     * Closes any open link and clears the rate-limit memory, but leaves instance set, so a later
     * getInstance returns this same controller and handler thread; trip is not cleared here.
     */
    public synchronized static void shutdown() {
        if(instance!=null) {
            if (instance.connection != null) {
                instance.connection.closeConnection();
            }
            CLog.i("TagController", "shutdown");
            instance.resetState();

            TagStatusManager.get(instance.context).cleanup();
        }
    }

    /**
     * Clears only the resume and logging bookkeeping; trip and connection are left as they are.
     */
    private void resetState() {
        lastNotConnectable = null;
        lastNotConnectableAddress = null;
        lastResumePhoneConnectionTimestamp = 0;
        lastResumePhoneConnectionAddress = null;
        lastNotConnectable = null;
        lastNotRightCompany = null;
    }

    private TagController(Context context) {
        this.context = context.getApplicationContext();
        // The thread is started before getLooper is called, so the call can return its looper for
        // the handler.
        HandlerThread thread = new HandlerThread("TagController");
        thread.start();
        Looper looper = thread.getLooper();
        this.handler = new Handler(looper);
        this.configuration = AppConfiguration.getConfiguration(context);
        this.statusManager = TagStatusManager.get(context);
        blacklist = TagBlacklist.get(context);
    }


    /**
     * One minute, shared by the resume rate limit and the once-per-address log throttles in
     * acceptsTag.
     */
    private static final long rateLimitMillis = 60 * 1000;
    /**
     * Pairs an address with the uptime at which it was last logged, for the log throttles in
     * acceptsTag.
     */
    private class TimedAddress {
        final String address;
        final long timestamp; /* uptime */

        public TimedAddress(String address, long timestamp) {
            this.address = address;
            this.timestamp = timestamp;
        }
    }

    /**
     * Last LE device logged as not resumable, so repeated passes over the same address log it
     * once.
     */
    private String lastNotConnectableAddress = null;
    private long lastResumePhoneConnectionTimestamp = 0; /* elapsed realtime */

    private String lastResumePhoneConnectionAddress = null;

    private TimedAddress lastNotConnectable = null;
    private TimedAddress lastNotRightCompany = null;

    /* get currently-connected addresses and try reconnecting to them */
    public boolean resumePhoneConnection() {

        TelematicsManager.setHandlerInfo("Resume phone connection");

        // Acts only while no connection thread is active, and returns true just when it starts a
        // connection, stopping at the first such device.
        if (getConnectionState()==ConnectionState.DISCONNECTED) {
            // Returns false when the Bluetooth service is unavailable or the GATT query throws
            // SecurityException.
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager==null)
                return false;

            List<BluetoothDevice> devices;
            try {
                // list of currently connected devices across all application contexts
                devices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
            } catch (SecurityException e) {
                CLog.e(TAG, "resumePhoneConnection", e);
                return false;
            }
            for (BluetoothDevice device : devices) {
                int state = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);

                String address = device.getAddress().toLowerCase(Locale.US);
                // isResumeAllowed runs only when canResumeConnection passes, and it records the
                // attempt time even when the device then turns out not to be in STATE_CONNECTED.
                if (statusManager.canResumeConnection(address) && isResumeAllowed(address)) {
                    if (state == BluetoothProfile.STATE_CONNECTED) {
                        // The company id comes from the tag database, because no scan record is
                        // available here.
                        short companyId = TagDb.get(context).getCompanyId(address);
                        CLog.i(TAG, "ResumePhoneConnection: connecting " + address + " companyId=" + companyId);
                        startTagConnection(address, companyId, device);
                        return true;
                    }
                    continue;
                }
                // Devices rejected above are logged only when they are LE and differ from the last
                // address logged.
                if (device.getType()==BluetoothDevice.DEVICE_TYPE_LE
                        && (lastNotConnectableAddress==null || !lastNotConnectableAddress.equals(address))) {
                    CLog.i(TAG, "ResumePhoneConnection: not connectable LE "+address);
                    lastNotConnectableAddress = address;
                }
            }
        }
        return false;
    }

    /**
     * Allows a repeat for the same address at most once per minute, while a new address is always
     * allowed and becomes the tracked one. Example: A at t=0 is allowed; A at t=30 s is refused
     * and the timestamp kept; A at t=61 s is allowed and restamped; B in between resets tracking,
     * so A is allowed again at once.
     */
    boolean isResumeAllowed(String address) {
        long now = SystemClock.elapsedRealtime();
        if (lastResumePhoneConnectionAddress!=null && lastResumePhoneConnectionAddress.equals(address)) {
            if ((now - lastResumePhoneConnectionTimestamp) < rateLimitMillis) {
                CLog.i(TAG, "ResumePhoneConnection rateLimit "+address);
                return false;
            }
            lastResumePhoneConnectionTimestamp = now;
            return true;
        }
        lastResumePhoneConnectionAddress = address;
        lastResumePhoneConnectionTimestamp = now;
        return true;
    }

    /**
     * With an override UUID configured the list holds only that UUID. Otherwise it holds the
     * generic UUID, one UUID per configured company id in list order, and DI_UUID when
     * TagConstants.isDiscoveryInsureApp passes.
     */
    public static List<byte[]> getScanUuids(@NonNull Context context, @NonNull String reqdBy) {
        List<byte[]> uuidList = new ArrayList<byte[]>();
        Configuration configuration = AppConfiguration.getConfiguration(context);
        byte[] overrideUuid = configuration.getOverrideTagUuid();

        if (overrideUuid!=null) {
            uuidList.add(overrideUuid);
        } else {
            uuidList.add(TagConstants.DRIVEWELL_GENERIC_UUID);
            List<Short> companyIds = configuration.getTagCompanyIds();
            if (companyIds != null) {
                for (short beaconCompanyId : companyIds) {
                    uuidList.add(TagConstants.getCompanyUuid(beaconCompanyId));
                }
                // The HashSet only removes repeats from the log text; uuidList keeps one entry per
                // list element, repeats included.
                CLog.di(reqdBy, "startScanning", new HashSet<Short>(companyIds).toString());
            } else {
                CLog.di(reqdBy, "startScanning", "no tag company ids");
            }
            if (TagConstants.isDiscoveryInsureApp(context)) {
                uuidList.add(TagConstants.DI_UUID);
            }
        }
        return uuidList;
    }

    /**
     * Maps each scan UUID, in the same order, to its manufacturer-data bytes, so the two lists
     * line up index for index.
     */
    public static List<byte[]> getScanManufacturerData(@NonNull Context context, @NonNull String reqdBy) {

        List<byte[]> uuids = getScanUuids(context, reqdBy);

        List<byte[]> manufacturerData = new ArrayList<byte[]>();

        for (byte[] uuid : uuids) {
            manufacturerData.add(TagConstants.getManufactureData(uuid));
        }

        return manufacturerData;
    }


    @Override // TagScanCallback
    public boolean acceptsTag(BluetoothDevice device, byte[] scanRecord, int rssi) {
        short companyId;
        synchronized (lock) {
            // Refuses every advertisement while a connection is starting or open; onTagFound
            // repeats the check under the lock because the state can change between the two calls.
            if (connection!=null && connection.connectionState()!=ConnectionState.DISCONNECTED) {
                CLog.di(TAG, "validateTag", ""+connection.connectionState());
                return false;
            }
        }

        String address = device.getAddress().toLowerCase(Locale.US);

        // must be connectable
        boolean connectable = (scanRecord[2] & 0b11) != 0;
        // The connectable test reads the third byte of the raw scan record and accepts the record
        // when either of that byte's two low bits is set.
        if (!connectable) {
            long now = SystemClock.uptimeMillis();

            // The TimedAddress is restamped only when the address differs from the last one or
            // more than a minute of uptime has passed since it was stamped.
            if (lastNotConnectable==null || !lastNotConnectable.address.equals(address)
                    || (now-lastNotConnectable.timestamp)>rateLimitMillis)
            {
                CLog.di(TAG, "validateTag", "not connectable " + address);
                lastNotConnectable = new TimedAddress(address, now);
            } else {
                CLog.di(TAG, "validateTag", "not connectable " + address);
            }
            return false;
        }

        // Don't connect to blacklisted devices
        if (blacklist.isBlacklisted(address)) {
            CLog.di(TAG, "validateTag", "tag in blacklist");
            return false;
        }

        // don't connect to devices not in our whitelist
        if (!statusManager.isInWhiteList(address)) {
            CLog.di(TAG, "validateTag", "not in whitelist");
            return false;
        }

        // must be company-specific advertizement
        byte[] overrideTagUuid = configuration.getOverrideTagUuid();
        // With an override UUID every tag counts as company 0, so only tags the status manager
        // marks as OK to connect pass the next check.
        if (overrideTagUuid==null) {
            companyId = TagConstants.getCompanyId(scanRecord);
        } else {
            companyId = 0;
        }
        // Company 0 alone does not reject a tag, because isOkToConnect can still let it through.
        if (companyId == 0 && !statusManager.isOkToConnect(address)) {
            long now = SystemClock.uptimeMillis();

            // Logs at info level at most once a minute per address; repeats within that minute go
            // to the debug log.
            if (lastNotRightCompany!=null && lastNotRightCompany.address.equals(address)
                    && (now-lastNotRightCompany.timestamp)<=rateLimitMillis) {

                CLog.di(TAG, "validateTag", "not right company " + address);
            } else {
                CLog.i(TAG, "validateTag", "not right company " + address);
                lastNotRightCompany = new TimedAddress(address, now);
            }
            return false;
        }

        // delay the connection if the status manager asks for it,
        // unless we're already recording a trip with that tag
        boolean recording = isRecordingTripWith(address);
        boolean delay = statusManager.shouldDelayConnection(address, rssi);
        // An ongoing trip with the same tag overrides the status manager's delay request, so a
        // reconnect during that trip is not held back.
        if (!recording && delay) {
            CLog.di(TAG, "validateTag", "delaying connection to " + address);
            return false;
        } else {
            CLog.di(TAG, "validateTag", "not delaying connection to " + address
                            +" isRecordingTripWithTag=" + recording
                            + " shouldDelayConnection=" + delay
            );
        }

        return true;
    }

    @Override // TagScanCallback
    public void onTagFound(BluetoothDevice device, byte[] scanRecord) {
        String address = device.getAddress().toLowerCase(Locale.US);
        // The company id is derived the same way as in acceptsTag.
        short companyId = configuration.getOverrideTagUuid()==null ? TagConstants.getCompanyId(scanRecord) : 0;
        synchronized (lock) {
            // Second check, this time under the lock: a connection started since acceptsTag
            // returned wins, and this scan result is dropped.
            if (connection != null && connection.connectionState()!=ConnectionState.DISCONNECTED) {
                return;
            }
            startTagConnection(address, companyId, device);
        }
    }

    /**
     * Synchronized on the same monitor as lock, so the call from inside onTagFound's block simply
     * re-enters it.
     */
    private synchronized void startTagConnection(String address, short companyId, BluetoothDevice device) {
        TelematicsManager.setHandlerInfo("StartTagConnection: "+address+", CoID: "+companyId);
        if (connection!=null && connection.connectionState()!=ConnectionState.DISCONNECTED) {
            CLog.w(TAG, "startTagConnection: existing connection "+connection.connectionState());
            return;
        }

        CLog.i(TAG, "startTagConnection starting connection to " + address);

        // The previous, disconnected thread object is replaced; callbacks that still arrive from
        // it are dropped by the listener's who != connection checks.
        connection = new TagConnectionThread(context, handler, address, companyId, device, connectionListener);
        connection.start();

        // Starts the service with no intent for a plain connection start.
        AutoStartReceiver.launchService(context, null);
    }

    private final TagConnectionListener connectionListener = new TagConnectionListener() {
        @Override
        public void onTagConnected(@NonNull TagConnectionThread who, @NonNull TagStatus status) {
            boolean tripStarted = false;
            synchronized (lock) {
                // Callbacks from a thread that is no longer current are ignored.
                if (who != connection) {
                    CLog.w(TAG, "onTagConnected from secondary thread " + who);
                    return;
                }
            }

            // A reconnect before EndTripTask fires cancels the pending end, so the trip can
            // continue below.
            endTripTask.cancel();

            broadcastConnectionState(true, status.tagMacAddress);

            synchronized (lock) {
                // start a trip if we don't already have one.
                if (trip!=null && trip.matches(status.getTripCount(), status.tagMacAddress)) {
                    // keep the trip we have
                    trip.setConnectionCount(status.getCountConnections());

                    // The same tag and trip counter mean the tag did not begin a new trip while
                    // disconnected, so only the connection count is updated, in memory and in
                    // DriveDb.
                    DriveDb driveDb = DriveDb.get(context);
                    driveDb.updateTagConnectionCount(trip.macAddress, status.getTripCount(), status.getCountConnections());
                    CLog.i(TAG, "Reconnected to tag, continuing existing trip " + trip);
                } else {
                    // otherwise create a new trip
                    if (trip!=null) {
                        // A different trip counter or tag ends the old trip first, and
                        // endTrip(true) pauses three seconds before the new TagInfo is created.
                        endTrip(true);
                    }
                    trip = new TagInfo(status.getTripCount(), status.getCountConnections(), status.tagMacAddress);
                    tripStarted = true;
                }
                // Recorded for both a continued trip and a new one.
                statusManager.recordTagConnection(status);
            }
            // The start intent is sent outside the lock and only for a new trip, after the
            // phone-only drive detector is reset with START.
            if (tripStarted) {
                StartStopTuple tuple = StartStopTuple.getTagStart();
                Intent intent = new Intent("com.talvario.action.START_STOP_CHANGE");
                intent.putExtra("com.talvario.extra.START_STOP_CHANGE", tuple);
                intent.putExtra("com.talvario.extra.START_STOP_CHANGE_TAG_MAC_ADDRESS", status.tagMacAddress);
                intent.putExtra("com.talvario.extra.START_STOP_CHANGE_TAG_TRIP_NUMBER", status.getTripCount());
                intent.putExtra("com.talvario.extra.START_STOP_CHANGE_TAG_CONNECTION_COUNT", status.getCountConnections());
                intent.putExtra("com.talvario.extra.START_STOP_CHANGE_TAG_STATUS_STRING", CmtService.getGson().toJson(status));

                PhoneOnlyDriveDetector2.getInstance(context).reset(TAG, "START");

                AutoStartReceiver.launchService(context, intent);
            }

            // Scanning is re-evaluated after every accepted connection, whether the trip was
            // continued or new.
            BtScanManager.getInstance(context).update();
        }

        @Override
        public void onTagDisconnected(@NonNull TagConnectionThread who) {
            synchronized (lock) {
                if (who!=connection) {
                    CLog.w(TAG, "onTagDisconnected from secondary thread "+who);
                    return;
                }
                // Cleared only for the current thread, which lets startTagConnection create a new
                // one.
                connection = null;
                statusManager.clearConnectedTag();
            }

            String address = who.getTagAddress();

            // The trip is not ended here: EndTripTask decides later, and a reconnect with a
            // matching trip count cancels that end.
            if (trip != null) {
                // wait for off-by-one trips
                endTripTask.requestEnd();
            }

            // Runs while trip is still set, because the end is deferred, and stores the trip's
            // last location as the parked fence.
            saveParkedFence();

            broadcastConnectionState(false, address);
            StillnessDetector.setDeviceNotStill(context, null, "tag_disconnect");
            BtScanManager.getInstance(context).update();
        }

        @Override
        public boolean onImpact(TagImpactData impact) {
            // Impacts are passed on only during a trip; without one this returns false.
            if (trip != null) {
                return ImpactManager.getInstance(context).startImpact(trip, impact);
            }
            return false;
        }
    };

    /**
     * Does nothing when there is no trip or the trip has no location recorded.
     */
    private void saveParkedFence() {
        // If there's a last location, save that as the parking spot
        Location lastLocation;
        synchronized (lock) {
            if (trip == null) {
                return;
            }

            lastLocation = trip.getLastLocation();
        }
        if (lastLocation == null) {
            return;
        }

        LatLngFence fence = new LatLngFence (lastLocation.lat, lastLocation.lon, lastLocation.acc, "PARKED_FENCE");

        Sp.save ("PARKED_FENCE", fence, LatLngFence.class, TAG);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process get it.
     */
    private void broadcastConnectionState(boolean connected, String tagmac) {
        Intent intent = new Intent("action.TAG_CONNECTED");
        intent.putExtra("extra.TAG_CONNECTED_STATE", connected);
        intent.putExtra("extra.TAG_CONNECTED_MAC", tagmac);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.sendBroadcast(intent);
    }

    /**
     * Reports DISCONNECTED when there is no connection thread.
     */
    private synchronized ConnectionState getConnectionState() {

        if (connection != null) {
            return connection.connectionState();
        }
        return ConnectionState.DISCONNECTED;
    }

    /**
     * Fixes whose epoch falls outside isValidEpoch's window are dropped before reaching the
     * connection or the trip; the trip's last location feeds EndTripTask and the parked fence.
     */
    public void onLocation(Location loc) {
        if (loc==null) {
            return;
        }
        if (!isValidEpoch(loc))
        {
            CLog.w(TAG, "Invalid epoch " + loc);
            return;
        }

        synchronized (lock) {
            if (connection != null) {
                connection.updateLocation(loc);
            }
            if (trip != null) {
                trip.updateLocation(loc);
            }
        }
    }

    /**
     * Compares exact strings, so callers pass lowercased addresses, as acceptsTag does.
     */
    private synchronized boolean isRecordingTripWith(@NonNull String tagMacAddress) {
        if (trip==null) {
            return false;
        }
        return tagMacAddress.equals(trip.macAddress);
    }

    /**
     * Epoch in milliseconds; both bounds are inclusive.
     */
    private boolean isValidEpoch(Location loc) {
        long epoch = loc.epoch;
        return (epoch >= 1420088400000L && epoch <= 1577854800000L);
        // jan 1, 2015 (1420088400 s) to jan 1, 2020 (1577854800 s)
    }

    /*
       End the current trip immediately.
     */
    private synchronized void endTrip(boolean pausePostTrip) {
        // Broadcasts a tag stop and resets the phone-only drive detector before dropping the trip.
        if(trip!=null) {
            CLog.i(TAG, "endTrip " + trip);
            Intent intent = new Intent("com.talvario.action.START_STOP_CHANGE");
            intent.putExtra("com.talvario.extra.START_STOP_CHANGE", StartStopTuple.getTagStop());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            PhoneOnlyDriveDetector2.getInstance(context).reset(TAG, "STOP");

            trip = null;
        } else
        {
            CLog.w(TAG, "TagTrip was null");
        }
        // The pause runs with the monitor held, so the onTagConnected path that asks for it
        // creates its new trip only afterwards.
        if (pausePostTrip) {
            try {
                Thread.sleep(3 * 1000);
            } catch (InterruptedException e) {
                CLog.e(TAG, "endTrip", e);
            }
        }
    }

    /**
     * Deferred trip end: requestEnd schedules a first check a minute after a disconnect, run
     * rechecks once a minute while the last fix shows movement, and cancel drops it on reconnect.
     */
    class EndTripTask implements Runnable {
        /**
         * Clock.now time after which run ends the trip regardless of speed.
         */
        long hardStopTime=0;
        /**
         * Set by requestEnd and cleared only by cancel, so repeated requests do not push back the
         * hard stop.
         */
        boolean endPending=false;

        @Override // from Runnable
        public void run() {
            CLog.i(TAG, "EndTrip run");

            TelematicsManager.setHandlerInfo("EndTrip, hardstop="+hardStopTime);

            // Branch order: being past the hard stop, having no trip, having no fix, or having a
            // fix older than 30 s each ends the trip; otherwise speed decides.
            long now = Clock.now();
            Location loc = null;
            if (trip!=null) {
                loc = trip.getLastLocation();
            }
            if (now>=hardStopTime) {
                CLog.i(TAG, "EndTrip: past hard stop");
            } else if (trip==null) {
                CLog.w(TAG, "EndTrip: TagTrip was null");
            } else if (loc==null) {
                CLog.i(TAG, "EndTrip: no location");
            } else if ((now-loc.epoch) > 30*1000) {
                CLog.i(TAG, "EndTrip: no recent location");
            } else {
                // The minimum speed comes from preferences and is 9 when unset. Example:
                // requestEnd at T sets the hard stop to T+600000 ms by default; at T+60 s a
                // 15-second-old fix at speed 12 reschedules, while a fix at speed 5 ends the trip.
                float min_speed = AppConfiguration.getPreferenceAsFloat(Sp.get(), 9.f, "tag_trip_wait_end_min_speed", "9");
                if (loc.sp < min_speed) {
                    CLog.i(TAG, "EndTrip: too slow "+loc.sp);
                } else {
                    delayEnd(); // still moving - keep checking once per minute until stopped or hard stop
                    return;
                }
            }

            // Ends the trip without the three-second pause.
            endTrip(false);
        }

        /**
         * Called on every accepted connection, and it clears endPending so the next disconnect can
         * schedule a fresh end.
         */
        void cancel() {
            CLog.i(TAG, "EndTrip cancel");
            endPending=false;
            handler.removeCallbacks(endTripTask);
        }

        void delayEnd() {
            // keep checking once per minute until stopped or hard stop
            CLog.i(TAG, "EndTrip delayEnd");
            // Removing first keeps at most one pending run of this task.
            handler.removeCallbacks(endTripTask);
            handler.postDelayed(endTripTask, 60*1000);
        }

        /**
         * Ignored while an end is already pending. Otherwise it fixes the hard stop from the
         * configured maximum delay, ten minutes by default, and posts the first check one minute
         * later.
         */
        void requestEnd() {
            if (endPending) {
                CLog.w(TAG, "EndTrip: already in process of ending");
                return;
            }
            endPending=true;
            long now = Clock.now();
            long def = 10*60*1000;
            long maxDelay =
                AppConfiguration.getPreferenceAsLong(Sp.get(), def, "tag_trip_wait_end_max_delay", "600000");
            hardStopTime = now+maxDelay;

            CLog.i(TAG, "EndTrip start ts=" + now + " hardStop=" + hardStopTime);

            int delay = 60*1000;

            handler.removeCallbacks(endTripTask);
            handler.postDelayed(endTripTask, delay);
        }

    }

}
