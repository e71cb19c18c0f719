package com.talvario.drivewell.service.tag;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.TagSummary;
import com.talvario.drivewell.common.BatteryReader;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.PanicAlert;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.common.TagCompanyIdResponse;
import com.talvario.drivewell.datamodel.VehicleDb;
import com.talvario.drivewell.datamodel.types.Vehicle;
import com.talvario.drivewell.service.AirplaneModeChecker;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.ConnectionManager;
import com.talvario.drivewell.service.FilterEngineHolder;
import com.talvario.drivewell.service.appserver.TagCompanyIdRequestTask;
import com.talvario.drivewell.service.appserver.TagConnectionRequestTask;
import com.talvario.drivewell.service.tuple.TagScanTuple;
import com.talvario.drivewell.service.types.TagConnectionRequest;
import com.talvario.drivewell.service.types.TagConnectionResponse;
import com.talvario.drivewell.service.types.TagStatus;
import com.talvario.drivewell.service.types.VehicleConnectionStatus;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * manages CMT tag filtering, white lists, and caches and reports info on the most recent connected tag
 * (wrapper around TagDb, plus some other stuff)
 */
public class TagStatusManager {
    static private final String TAG = "TagStatusManager";
    static private TagStatusManager sTagStatusManager;
    static private final String TAG_WHITELIST_KEY =  "TAG_WHITELIST_KEY";

    private final Context mContext;
    private final AppConfiguration mConfig;
    private final ConnectionManager mConnectionManager;
    private final VehicleDb mVehicleDb;
    private boolean mInitializedConnectedTag = false;
    private TagStatusSummary mConnectedTag;
    private final TagDb mTagDb;

    // caching whitelist during the connect flow; null means haven't retrieved from prefs yet
    private Set<String> mWhitelist = null;

    // for reducing spam when logging whitelist status
    private Set<String> mLoggedWhitelistEntries = new HashSet<>();

    // added when using connection delays
    private Map<String, Long> mLastSeenTime = new HashMap<>();

    /**
     * Get the singleton instance of TagStatusManager.
     * @param context
     * @return instance
     */
    static public synchronized TagStatusManager get(Context context) {
        if (sTagStatusManager == null) {
            sTagStatusManager = new TagStatusManager(context);
        }
        return sTagStatusManager;
    }

    /**
     * Initializes TagStatusManager managed objects.
     *
     * @param context
     */
    private TagStatusManager(Context context) {
        mConfig = AppConfiguration.getConfiguration(context);
        mConnectionManager = ConnectionManager.get(context);
        mTagDb = TagDb.get(context);
        mVehicleDb = VehicleDb.get(context);
        // Only the application context is kept, since the singleton outlives any Activity passed
        // in.
        mContext = context.getApplicationContext();
    }

    public void cleanup() {
        mLastSeenTime.clear();
    }

    /**
     * Loads the connected tag summary from TagDb, once.
     */
    private synchronized void initConnectedTag() {
        if (mInitializedConnectedTag)
            return;
        // The flag is set before the load, so an empty TagDb result is not retried. After that
        // mConnectedTag changes only through recordTagConnection and clearConnectedTag.
        mInitializedConnectedTag = true;
        TagSummary s = mTagDb.getConnectedTagSummary();
        if (s != null)
            mConnectedTag = new TagStatusSummary(s);
    }

    public synchronized String getConnectedTagMacAddress() {
        initConnectedTag();
        return mConnectedTag != null ? mConnectedTag.macAddress : null;
    }

    /**
     * Checks whether there is a connected tag.
     * @return true if there is a connected tag, otherwise false
     */
    public synchronized boolean isConnected() {
        initConnectedTag();
        return mConnectedTag != null;
    }

    /**
     * Fetches data from TagDb
     * @return List of tag summaries, forwarded info from TagDb
     */
    public List<TagSummary> getTagSummaryList() {
        return mTagDb.getTagStatusList();
    }

    /**
     * Fetches a tag summary from TagDb for a given tag MAC address.
     * @param macAddress
     * @return a tag summary, forwarded info from TagDb
     */
    public TagSummary getTagSummary(@NonNull String macAddress) {
        return mTagDb.getTagSummary(macAddress);
    }

    /**
     * Fetches and forwards info from TagDb
     * @return TagSummary from TagDb
     */
    public TagSummary getConnectedTagSummary() {
        return mTagDb.getConnectedTagSummary();
    }

    /**
     * Checks whether a tag with the given MAC address is in the white list.
     * An empty white list accepts every tag.
     *
     * @param macAddress
     * @return true if tag with MAC address is in white list or the white list is empty, otherwise false
     */
    public synchronized boolean isInWhiteList(String macAddress) {
        // The set is read from prefs once and then served from memory.
        if (mWhitelist == null) {
            // load whitelist
            mWhitelist = Sp.get().getStringSet(TAG_WHITELIST_KEY, new HashSet<String>());
        }

        // whitelist entries are stored lower-case
        String lower = macAddress.toLowerCase(Locale.US);

        // special logic to reduce corp system log spam
        boolean firstTime = false;
        // Each distinct address is logged once for the life of this instance.
        if (!mLoggedWhitelistEntries.contains(lower)) {
            firstTime = true;
            mLoggedWhitelistEntries.add(lower);
        }

        if (mWhitelist.size() > 0) {
            // there is a mac address whitelist
            boolean res = mWhitelist.contains(lower);
            if (firstTime) CLog.i(TAG, "isInWhiteList " + res + " mac=" + lower);
            return res;
        } else {
            if (firstTime) CLog.i(TAG, "isInWhiteList empty, mac=" + lower);
            return true;
        }
    }

    /**
     * Set the tag white list for discovery/connections
     * @param whitelist
     */
    public synchronized void setTagWhitelist(Set<String> whitelist) {
        Set<String> prevWhitelist = getTagWhitelist();
        // Null or empty input never stores an empty set; it returns without writing.
        if (whitelist == null || whitelist.size() == 0) {
            if (prevWhitelist.size() > 0) {
                CLog.i(TAG, "setTagWhitelist: clear");
                mWhitelist = null;
                Sp.get().edit().remove(TAG_WHITELIST_KEY).apply();
            }
            return;
        }
        if (whitelist.equals(prevWhitelist))
            return;
        CLog.i(TAG, "setTagWhitelist " + whitelist);
        // reload whitelist
        mWhitelist = new HashSet<>();
        if (whitelist.size() > 0) {
            for (String tagMacAddr : whitelist)
                mWhitelist.add(tagMacAddr.toLowerCase(Locale.US));
        }
        Sp.get().edit().putStringSet(TAG_WHITELIST_KEY, mWhitelist).apply();
    }

    /**
     * Get the current tag white list
     * @return tag white list
     */
    public synchronized Set<String> getTagWhitelist() {
        return Sp.get().getStringSet(TAG_WHITELIST_KEY, new HashSet<String>());
    }

    /**
     * save a tag connection/discovery (both discovery and shared tag connection without a trip)
     * to TagDb and records connection time also to TagDb
     * @param status the currently saved TagStatus instance
     */
    synchronized void recordTagConnection(TagStatus status) {
        // The in-memory summary is replaced before the TagDb write, so readers see the new tag
        // right away.
        mConnectedTag = new TagStatusSummary(status);
        mTagDb.recordTagConnection(status, Clock.now());
    }

    /**
     * Registers a connection with the server via HTTP, returning the server
     * state of this connection. If the request can't be made or fails with other than
     * a 4xx code, the request is saved in TagDb to be sent later.
     *
     * @param status      the currently saved TagStatus
     * @param packetsData the CMT packet data once the connection is established, null if not connected
     * @return the response from the App Server, or null if the request was not successful
     */
    TagConnectionResponse registerTagConnection(TagStatus status, byte[] packetsData) {
        // The HTTP request below runs outside the lock, so other synchronized methods aren't
        // blocked while it waits on the network. Only the checks and the TagDb writes hold the
        // monitor.
        synchronized (this) {
            if (!mConnectionManager.isNetworkAvailable()) {
                // When offline, the saved request carries no packet data, even if packetsData was
                // given.
                TagConnectionRequest serverReq = new TagConnectionRequest(status, null);
                mTagDb.saveServerRequest(serverReq);
                return null;
            }
        }
        TagConnectionRequest serverReq = new TagConnectionRequest(status, packetsData);
        TagConnectionRequestTask task = new TagConnectionRequestTask(mContext, serverReq);
        NetworkResultStatus result = task.makeRequest();
        synchronized (this) {
            if (result == NetworkResultStatus.SUCCESS) {
                return task.getResponse();
            } else {
                // an error happened during the network connection
                if (task.getCode() >= 400 && task.getCode() < 500) {
                    // at the moment we're taking a 4xx response to mean that the server
                    // has accepted and processed it, but rejected the data by returning
                    // a fail client error. Thus we're _not_ saving the server request.
                    CLog.w(TAG, "registerTagConnection: server rejected request " + status.tagMacAddress);
                } else {
                    CLog.i(TAG, "registerTagConnection " + status.tagMacAddress + " error=" + result);
                    // other types of error, such as server still processing it (5xx),
                    // or network issue? Save the server request and try again later
                    mTagDb.saveServerRequest(serverReq);
                }
                return null;
            }
        }
    }

    /**
     * Loads a server response from TagDb and forwards it
     *
     * @param shortTripId The server response ID.
     * @return TagConnectionResponse server response from TagDb
     */
    synchronized TagConnectionResponse loadServerResponse(String shortTripId) {
        return mTagDb.loadServerResponse(shortTripId);
    }

    /**
     * Initializes the connected tag to null and clears the tags connection and discovery info in TagDb
     */
    synchronized void clearConnectedTag() {
        mConnectedTag = null;
        mTagDb.clearConnectedTags();
        // Resetting the log state makes the next status lookup log again, even for the same tag.
        mLogConnectionDelayMac = null;
        mLogConnectionDelayStatus = null;
        mLogConnectionShortDelayVehicleId = 0;
    }

    /**
     * Requests and stores the tag's company ID and rejects a connection
     * (both discovery and shared tag connection without a trip) if it is not in the
     * configured list of tag company IDs.
     *
     * @param context
     * @param mac     Tag's mac address
     * @return true if a connection may proceed, false otherwise
     */
    boolean queryIfConnectable(Context context, String mac) {
        // Without a network the tag is let through and no company id is stored.
        if (!mConnectionManager.isNetworkAvailable())
            return true;
        TagCompanyIdRequestTask task = new TagCompanyIdRequestTask(mContext, mac);
        if (task.makeRequest() == NetworkResultStatus.SUCCESS) {
            TagCompanyIdResponse response = task.getResponse();
            short companyId = response.tagCompanyId;
            mTagDb.setCompanyId(mac, companyId);
            List<Short> ids = mConfig.getTagCompanyIds();
            // A null configured id list accepts any company id, after storing it.
            if (ids != null) {
                for (short id: ids) {
                    if (companyId == id) {
                        CLog.i(TAG, "queryIfConnectable match=" + companyId);
                        return true;
                    }
                }
                CLog.i(TAG, "queryIfConnectable: no match, companyId=" + companyId + " mac=" + mac);
                String msg = "Not connecting to tag " + mac + " (" + companyId + ")" +", not in " + ids.toString();
                CmtService.toast(context, msg, false);
                return false;
            }
        } else if (mTagDb.getCompanyId(mac) < 0) {
            // if request fails before we've ever successfully retrieved the company id, then we should
            // accept the connection. This way we let connections proceed if, for example, the server
            // goes down or there's no network but the network was available in the past.
            CLog.w(TAG, "queryIfConnectable returnCode=" + task.getCode() + " mac=" + mac);
            // Zero marks "never fetched". isOkToConnect accepts 0 and -1, so the tag stays
            // connectable until a real id is stored.
            mTagDb.setCompanyId(mac, (short)0);
        }
        return true;
    }

    /**
     * Checks if the connection (both discovery and shared tag connection without a trip)
     * of a tag with the given mac address is in the accepted tags list, if present
     * (otherwise the tag is accepted as it is not blocked).
     *
     * @param mac mac address of the tag
     * @return true if the tag may be connected, false if it is blocked
     */
    boolean isOkToConnect(String mac) {
        // -1 and 0 both mean no usable company id. Such tags, and any tag when no id list is
        // configured, are accepted.
        short companyId = mTagDb.getCompanyId(mac);
        if (companyId != -1 && companyId != 0) {
            List<Short> ids = mConfig.getTagCompanyIds();
            if (ids != null) {
                for (short id: ids) {
                    if (companyId == id)
                        return true;
                }
                return false;
            }
        }
        return true;
    }

    void setCompanyId(String mac, short companyId) {
        mTagDb.setCompanyId(mac, companyId);
    }


    /**
     * Is it ok to resume a connection with this tag?
     * We do this if the company id is in the list of valid company ids,
     * even if the VehicleDb says it shouldn't be possible to connect to
     * this tag.
     */
    boolean canResumeConnection(@NonNull String mac) {
        short companyId = mTagDb.getCompanyId(mac);
        // when AppServer requests fail, we set zero as the 'company id', so a
        // failed request can't be told apart here from a tag that isn't accepted.
        List<Short> ids = mConfig.getTagCompanyIds();
        // A company id of 0 or -1 only matches here if the configured list contains it. Otherwise
        // resuming falls through to the driver-status check.
        if (ids != null) {
            for (short id : ids) {
                if (companyId == id) {
                    CLog.di(TAG, "canResumeConnection", "mac= " + mac + " companyId=" + companyId);
                    return true;
                }
            }
        }

        // company id doesn't match the accepted ids list;
        // we allow the connection if it has a primary or secondary driver status

        VehicleConnectionStatus status = getVehicleConnectionStatus(mac);
        // This applies only while the vehicle is inside its recording window; before-start and
        // expired vehicles never count as primary or secondary driver.
        if (status == VehicleConnectionStatus.PRIMARY_DRIVER || status == VehicleConnectionStatus.SECONDARY_DRIVER) {
            return true;
        }
        CLog.di(TAG, "canResumeConnection", "status=" + status);
        return false;
    }

    /**
     * Builds a panic alert with the connected tag's info, if there is a connected tag.
     *
     * @param timestamp    current system timestamp in milliseconds
     * @return PanicAlert see {@link PanicAlert} panic button action
     */
    public synchronized PanicAlert getPanicAlert(long timestamp) {
        initConnectedTag();
        // Integer division truncates, e.g. 1999 ms becomes 1 s.
        long timestampSeconds = timestamp / 1000;
        // With no connected tag the alert has a null mac and zero counts.
        return (mConnectedTag == null)
            ? new PanicAlert(timestampSeconds, null, 0, 0)
            : new PanicAlert(timestampSeconds, mConnectedTag.macAddress, mConnectedTag.connectionCount, mConnectedTag.tripCount);
    }

    private String mLogConnectionDelayMac;
    private VehicleConnectionStatus mLogConnectionDelayStatus;
    private long mLogConnectionShortDelayVehicleId;

    /**
     * Snapshot of the counts at construction; it is not updated when the TagStatus changes later.
     */
    private class TagStatusSummary {
        public final String macAddress;
        final int connectionCount;
        final int tripCount;

        TagStatusSummary(TagStatus tag) {
            macAddress = tag.tagMacAddress;
            connectionCount = tag.getCountConnections();
            tripCount = tag.getTripCount();
        }

        TagStatusSummary(TagSummary tag) {
            this.macAddress = tag.mac;
            this.connectionCount = tag.tagConnectionCount;
            this.tripCount = tag.tripCount;
        }

        @Override
        public String toString() {
            return "TagStatusSummary{" +
                    "tagMacAddress='" + macAddress + '\'' +
                    ", tagConnectionCount=" + connectionCount +
                    ", tripCount=" + tripCount +
                    '}';
        }
    }

    /**
     * Should the discovery be throttled because of connection delays?
     * @return bool true if should be throttled, false if it should not be throttled
     */
    boolean shouldDelayConnection(String mac, int rssi) {
        // A negative delay means the vehicle is outside its recording window. It skips the
        // battery/location override below, and the final branch then always returns true, so such
        // a tag is always delayed.
        long delayResetMs = mConfig.getTagConnectionDelayResetMillis();
        long delayMs = getVehicleConnectionDelay(mac);

        // override if battery is low OR location is not enabled
        if (delayMs >= 0) {
            // negative means it's before start date or after end date
            boolean batOk = BatteryReader.isBatteryOkToRecordDrive(mContext);
            boolean locationOk = AirplaneModeChecker.isLocationEnabled(mContext);
            if (!batOk || !locationOk) {
                CLog.i(TAG, "shouldDelayConnection: locationOk=" + locationOk + " batteryOk=" + batOk);
                delayMs = mConfig.getTagConnectionDelayLowBatteryOrNoLocation();
            }
        }

        // feed every scan through the filter engine
        TagScanTuple tagScanTuple = new TagScanTuple(mac, delayMs, rssi);
        // Every scan goes to the filter engine, including ones that end up delayed, and it carries
        // the delay after any low-battery or no-location override.
        String tagScanJson = CmtService.getGson().toJson(tagScanTuple, new TypeToken<TagScanTuple>() {}.getType());
        FilterEngineHolder.getEngine(mContext).pushJSONListEntry("tag_scan", tagScanJson);

        if (delayMs == 0) {
            return false;
        } else {
            if (delayMs > 0) {
                // The per-mac time is only written when a new window starts, so lastSeenAgo counts
                // from the start of the window, not from the last scan. Example with delayMs=30000
                // and delayResetMs=300000: the first scan opens a window and is delayed, scans
                // 0–29 s in are delayed, scans 30–300 s in may connect, and after 300 s a new
                // window opens and the cycle repeats.
                long lastSeenTime = SystemClock.elapsedRealtime();
                // With no entry the age is the whole elapsedRealtime value, which on a device that
                // has been up longer than delayResetMs opens a new window.
                long lastSeenAgo = lastSeenTime - (mLastSeenTime.containsKey(mac) ? mLastSeenTime.get(mac) : 0);
                if (lastSeenAgo > delayResetMs) {
                    // out of time window, restart the delay window
                    mLastSeenTime.put(mac, lastSeenTime);
                } else if (lastSeenAgo >= delayMs) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * @return negative value means it's before the start recording date or after the expiration date
     */
    private long getVehicleConnectionDelay(@NonNull String mac) {
        long delayMs;
        VehicleConnectionStatus status = getVehicleConnectionStatus(mac);
        switch (status) {
            case UNKNOWN_VEHICLE:
                delayMs = mConfig.getTagConnectionDelayNotOnPolicy();
                break;
            case BEFORE_START_RECORDING_DATE:
            case AFTER_EXPIRATION_DATE:
                delayMs = -1L;
                break;
            case PRIMARY_DRIVER:
                delayMs = mConfig.getTagConnectionDelayPrimaryDriver();
                break;
            // Covers SECONDARY_DRIVER and any status not listed above.
            default:
                delayMs = mConfig.getTagConnectionDelaySecondaryDriver();
                break;
        }
        return delayMs;
    }

    private VehicleConnectionStatus getVehicleConnectionStatus(@NonNull String mac) {
        Vehicle vehicle = mVehicleDb.getVehicle(mac);
        VehicleConnectionStatus status;
        if (vehicle == null) {
            // vehicle is not on the user's policy
            status = VehicleConnectionStatus.UNKNOWN_VEHICLE;
        } else {
            Date today = new Date();
            // Date checks come before the driver checks, so an expired vehicle reports
            // AFTER_EXPIRATION_DATE even for its primary driver. A null date leaves that side
            // unbounded, and a time equal to the start or expiration date is still inside the
            // window.
            if (vehicle.startRecordingDate != null && today.getTime() < vehicle.startRecordingDate.getTime()) {
                status = VehicleConnectionStatus.BEFORE_START_RECORDING_DATE;
            } else if (vehicle.expirationDate != null && today.getTime() > vehicle.expirationDate.getTime()) {
                status = VehicleConnectionStatus.AFTER_EXPIRATION_DATE;
            } else if (vehicle.primaryDriverShortUserId == mConfig.getUserID()) {
                status = VehicleConnectionStatus.PRIMARY_DRIVER;
            } else {
                status = VehicleConnectionStatus.SECONDARY_DRIVER;
            }
        }
        // This runs on every status lookup, so the logging itself has to suppress repeats.
        logConnectionDelay(vehicle, mac, status); // spam suppression
        return status;
    }

    private void logConnectionDelay(Vehicle vehicle, @NonNull String mac, @NonNull VehicleConnectionStatus status) {
        long shortVehicleId = (vehicle != null) ? vehicle.shortVehicleId : -1;
        // Logs only when the mac, status or vehicle id changes from the previous call; an unknown
        // vehicle uses -1 as its id. The delay logged here is the unadjusted per-status value,
        // before the low-battery/location override in shouldDelayConnection.
        if (!mac.equals(mLogConnectionDelayMac)
                || !status.equals(mLogConnectionDelayStatus)
                || mLogConnectionShortDelayVehicleId != shortVehicleId) {
            long delayMs = -1;
            mLogConnectionDelayMac = mac;
            mLogConnectionDelayStatus = status;
            mLogConnectionShortDelayVehicleId = shortVehicleId;

            switch (status) {
                case UNKNOWN_VEHICLE:
                    delayMs = mConfig.getTagConnectionDelayNotOnPolicy();
                    break;
                case BEFORE_START_RECORDING_DATE:
                case AFTER_EXPIRATION_DATE:
                    delayMs = -1L;
                    break;
                case PRIMARY_DRIVER:
                    delayMs = mConfig.getTagConnectionDelayPrimaryDriver();
                    break;
                default:
                    delayMs = mConfig.getTagConnectionDelaySecondaryDriver();
                    break;
            }
            CLog.i(TAG, "tagConnDelay: " + mac + " " + status + " shortVehicleId=" + shortVehicleId + " delay=" + delayMs);
        }
    }

    public void deregisterDevice() {
        mTagDb.clear();
    }

}
