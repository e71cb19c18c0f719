/*
 * Manages one Bluetooth LE connection to a tag, from connecting through to disconnecting. GATT
 * callbacks, run through a handler with delays, move the state from CONNECTING through DISCOVERING
 * to INITIALIZING and then release a latch. The worker thread waits on that latch and then runs
 * the start sequence: look up characteristics, authorize, write the device ID, read status,
 * register with the server, pull trip logs and apply instructions and firmware, then loop each
 * minute. State is shared between callbacks and the worker through the object monitor.
 * closeConnection acts only on its first call. Static fields carry failure backoff and pulled
 * chunks from one connection to the next.
 */
package com.talvario.drivewell.service.tag;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.TagConstants;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.common.TagEncryptionMode;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.FilterEngineHolder;
import com.talvario.drivewell.service.FraudReporter;
import com.talvario.drivewell.service.TelematicsManager;
import com.talvario.drivewell.service.impact.ImpactManager;
import com.talvario.drivewell.service.tuple.FraudTuple;
import com.talvario.drivewell.service.tuple.Location;
import com.talvario.drivewell.service.types.LogChunk;
import com.talvario.drivewell.service.types.TagConnectionAttemptResult;
import com.talvario.drivewell.service.types.TagConnectionResponse;
import com.talvario.drivewell.service.types.TagImpactData;
import com.talvario.drivewell.service.types.TagInstruction;
import com.talvario.drivewell.service.types.TagSessionKey;
import com.talvario.drivewell.service.types.TagStatus;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Connects to a tag over BLE, runs its start sequence and pulls its logs.
class TagConnectionThread extends Thread {
    /**
     * Address of the most recent tag any instance connected to. When a new instance targets a
     * different address, the constructor resets consecutiveFailures, so backoff earned by one tag
     * does not slow another.
     */
    private static String lastConnectedAddress;
    /**
     * Shared by all instances. closeConnection increments it when a connection ended before
     * service discovery completed and zeroes it otherwise. backoffDelay reads it.
     */
    private static int consecutiveFailures;
    /**
     * Suffix for thread names. Each constructor builds its name first and then increments this, so
     * the first thread ever created gets suffix 0.
     */
    static private int threadCounter = 0;

    /**
     * Static, so it outlives each connection. It holds missing-log chunks already fully pulled,
     * keyed by offset, length and tag address, so later connections in the same process skip them
     * in pullMissingTripLogs.
     */
    private static Set<LogChunkId> seenLogChunks = new HashSet<>();


    /**
     * installInstructions compares each instruction's characteristic string with this one.
     * Matching instructions go to the authorizer instead of being written directly.
     */
    private static final String authCharacteristicUuid = "9736cbd5-3f0c-476b-8a39-ed0c72885bce";

    private final TagStatusManager statusManager;

    // Set to true once we decide we're done, either by being explicitly closed or receiving an
    // error.
    private boolean aborted = false;

    /**
     * Delay before discoverServices is called after the link comes up. The next line is the delay
     * before services are declared ready. Each is 100 ms when TagConstants.useBt5Apis() is true
     * and 1000 ms otherwise, and backoffDelay scales both.
     */
    private final static int serviceDiscoveryDelayMs = TagConstants.useBt5Apis() ? 100 : 1000;
    private final static int servicesReadyDelayMs = TagConstants.useBt5Apis() ? 100 : 1000;

    /**
     * Both series fields are zeroed by resetSeriesState on each successful initialize.
     */
    private int seriesCount = 0;
    private long seriesStartMs = 0;
    /**
     * lastLocationEpoch, lastLocationReceivedMs and pendingLocation are written together under the
     * monitor by updateLocation. The start-sequence loop reads them to send the location and
     * compute the tag timestamp.
     */
    private long lastLocationEpoch = 0;
    private long lastLocationReceivedMs = 0;
    private Location pendingLocation = null;
    /**
     * Set only after server registration in runStartSequence. Until then sendLocation returns
     * without writing.
     */
    private boolean lpwanTag = false;
    /**
     * Used only to log the distance moved since the previous location write.
     */
    private Location lastSentLocation;
    /**
     * Found in initialize. It is the default target for device ID, version, keepalive, location,
     * time and instruction writes.
     */
    private BluetoothGattCharacteristic commandCharacteristic;
    /**
     * Stays -1 until the start sequence reads status. Impact alerts are dropped while it is
     * negative.
     */
    private long startOfLastTrip = -1;

    private ConnectionState state = ConnectionState.CONNECTING;

    /**
     * Synchronized so that GATT callbacks, handler runnables, the impact reader and the worker
     * thread all see the latest state.
     */
    synchronized ConnectionState connectionState() {
        return state;
    }

    /**
     * Compares and assigns under the monitor but logs outside it. Setting the state it already has
     * produces no log line.
     */
    private void setState(ConnectionState newState) {
        ConnectionState oldState;
        boolean update = false;
        synchronized (this) {
            oldState = state;
            if (state != newState) {
                state = newState;
                update = true;
            }
        }
        if (update) {
            CLog.i(threadName, oldState + "->" + newState);
        }
    }


    /**
     * Null when connectGatt failed. In that case the constructor closes at once, and tagAccess,
     * logXfer and firmwareUpdater are never created.
     */
    private final BluetoothGatt gatt;
    private final BluetoothDevice device;
    private final AppConfiguration config;
    private final BluetoothManager bluetoothManager;
    private final TagConnectionListener listener;
    private final Handler handler;
    private final Context context;
    private final TagBlacklist blacklist;
    /**
     * Notifications are enabled on it in initialize. onCharacteristicChanged compares by reference
     * against it to pick out impact alerts and close requests.
     */
    private BluetoothGattCharacteristic streamCharacteristic = null;
    /**
     * Stays null when the encryption mode is NEVER, or when the tag lacks the auth characteristic
     * in another mode. A null value skips authorization, challenge reading and session-key
     * installation.
     */
    private TagAuthorizer authorizer;

    // This is used to do operations on the tag which require waiting for a response.
    private TagSynchronousAccess tagAccess;
    private TagLogTransfer logXfer;
    private TagFirmwareUpdater firmwareUpdater;

    /**
     * Counted down once on the handler after successful discovery and the ready delay. run() waits
     * on it for at most 20 seconds.
     */
    private final CountDownLatch servicesDiscoveredLatch = new CountDownLatch(1);

    private final GattCallback gattCallback = new GattCallback();

    /**
     * Each stays -1 until measured. Each is a per-phase duration: elapsed time since
     * connectStartMs minus the earlier phases. Example: connected at 300 ms and services ready at
     * 1500 ms gives discover 1200; initialize done at 2000 ms gives connInit 2000-300-1200 = 500.
     */
    private long connectLatencyMs = -1, discoverLatencyMs = -1, connInitLatencyMs = -1;
    private long connectStartMs;

    /**
     * Created on the first accepted impact alert, and again only once the previous reader is done.
     * closeConnection cancels it.
     */
    private ImpactTagLogReader impactReader;

    private final String threadName;

    private final String macAddress;

    /**
     * Zero means connectability must be asked of statusManager. Any other value is stored for this
     * address without asking.
     */
    private final short companyId;

    /**
     * Starts as a failure. The start sequence marks it successful once status has been read.
     * closeConnection also sends it when shouldSendOnAbort allows.
     */
    private final TagConnectionAttemptResult connectionAttempt;
    /**
     * Scheduled with phase timeouts in the constructor and on connect, and kicked by GATT
     * activity. It receives this instance and the handler.
     */
    private final TagWatchdog watchdog;

    /**
     * Uses the last five characters of the address plus the counter, so "AA:BB:CC:DD:EE:FF" with
     * counter 3 gives "TagConn-EE:FF-3". The address needs at least five characters, or substring
     * throws.
     */
    private String makeThreadName(@NonNull String macAddress) {
        return "TagConn-" + macAddress.substring(macAddress.length() - 5, macAddress.length()) + '-' + threadCounter;
    }

    // Scales a delay by the number of consecutive failures, capped at three.
    private int backoffDelay(int firstDelay) {
        // Zero failures give ×1, one failure gives ×2, two or more give ×3. The 8000 ms init
        // watchdog therefore becomes 8000, 16000 or 24000 ms.
        int factor = consecutiveFailures + 1;
        if (factor > 3) factor = 3;
        return firstDelay * factor;
    }

    /**
     * @param companyId 0 to query whether the tag is connectable, otherwise the tag's company id
     */
    TagConnectionThread(
            Context context,
            Handler handler,
            @NonNull String macAddress,
            short companyId,
            BluetoothDevice device,
            TagConnectionListener listener) {

        this.threadName = makeThreadName(macAddress);

        setName(threadName);

        ++threadCounter;

        // Keeps the application context rather than the caller's, so this long-lived thread holds
        // no shorter-lived context.
        this.context = context.getApplicationContext();
        this.handler = handler;
        config = AppConfiguration.getConfiguration(context);
        statusManager = TagStatusManager.get(this.context);
        this.listener = listener;
        this.device = device;
        bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        blacklist = TagBlacklist.get(this.context);
        this.macAddress = macAddress;
        this.companyId = companyId;

        this.watchdog = new TagWatchdog(this, handler);

        // Wall-clock start of the attempt. The latencies below use uptime instead.
        connectionAttempt = new TagConnectionAttemptResult(macAddress, System.currentTimeMillis());
        connectionAttempt.setSuccess(false);


        // Only starts the connection, with autoConnect false. Progress arrives asynchronously on
        // gattCallback, and the worker thread must still be started by the caller.
        gatt = device.connectGatt(context, false, gattCallback);
        if (gatt == null) {
            CLog.w(threadName, "Gatt was null");
            // Sets aborted, so run() returns at once if it is started anyway.
            closeConnection();
        } else {
            // The three helpers share one synchronous access object on this gatt. setTagLogXfer
            // links the log transfer back into it.
            tagAccess = new TagSynchronousAccess(gatt);
            logXfer = new TagLogTransfer(tagAccess);
            firmwareUpdater = new TagFirmwareUpdater(tagAccess);
            tagAccess.setTagLogXfer(logXfer);

            // Monotonic reference for every latency figure and for the duration in the fraud
            // report.
            connectStartMs = SystemClock.uptimeMillis();

            if (lastConnectedAddress == null || !lastConnectedAddress.equals(macAddress)) {
                lastConnectedAddress = macAddress;
                consecutiveFailures = 0;
            }

            // we should expect this to complete quickly. Let's set a watchdog to catch failure.
            watchdog.schedule(backoffDelay(8*1000), "init");
            CLog.i(threadName, "Initiate connection to " + macAddress + " state=" + connectionState());
        }
    }

    @Override
    public void run() {
        // True when construction already failed, or when the connection closed before the thread
        // started.
        if (isAborted()) {
            return;
        }

        // if services haven't been discovered we're going to wait for them
        // asynchronous.
        try {
            // A timeout returns false, which is ignored here. The state check below decides
            // instead, so a timeout or a failed discovery both end up in the else branch.
            servicesDiscoveredLatch.await(20, TimeUnit.SECONDS);  // give this at least 20 seconds to happen
        } catch (InterruptedException e) {
            CLog.e(threadName, "run", e);
            closeConnection();
            return;
        }

        if (!isAborted()) {
            if (connectionState() == ConnectionState.INITIALIZING) {
                runStartSequence();
            } else {
                CLog.e(threadName, "Service Discovery failed. Exiting tag connection thread.");
            }
        }
        // Reached on every path. closeConnection acts only once, so earlier calls from the start
        // sequence or callbacks make this one a no-op.
        closeConnection();
    }

    public String getTagAddress() {
        return macAddress;
    }

    /**
     * Can be called from any thread. The start-sequence loop picks the location up on its next
     * pass, up to a minute later.
     */
    public void updateLocation(Location location) {
        synchronized (this) {
            lastLocationReceivedMs = SystemClock.uptimeMillis();
            lastLocationEpoch = location.epoch;
            pendingLocation = location;
        }
    }


    /**
     * Writes nothing unless lpwanTag is set. It packs 11 little-endian bytes: command byte 0x16,
     * latitude and longitude as int millionths of a degree, then bearing and speed cut to one byte
     * each. Casting to byte keeps the low eight bits of the integer part, so a speed of 300 is
     * sent as 44.
     */
    private synchronized void sendLocation(@NonNull Location location) {
        if(!lpwanTag){
            return;
        }
        // Age and distance are only logged and do not gate the write.
        long age = Clock.now() - location.epoch;
        if(lastSentLocation != null){
            float dist = lastSentLocation.distanceTo(location);
            CLog.i(threadName, "Attempting location update to tag. Location Age=" + age + ", Distance since last update=" + dist);
        }else {
            CLog.i(threadName, "Attempting location update to tag. Location Age=" + age + ", Distance since last update=" + -1.0F);
        }

        // The cast truncates toward zero: 37.7749 becomes 37774900 and -122.4194 becomes
        // -122419400. Any value in ±180 degrees fits in an int.
        int lat = (int)(location.lat * 1e6);
        int lon = (int)(location.lon * 1e6);
        byte bearing = (byte)location.b;
        byte speed = (byte)location.sp;

        ByteBuffer b = ByteBuffer.allocate(11);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte)0x16);
        b.putInt(lat);
        b.putInt(lon);
        b.put(bearing);
        b.put(speed);

        byte[] packetBytes = b.array();

        // The write result is not checked, and lastSentLocation is updated either way.
        tagAccess.write(commandCharacteristic, packetBytes, TagSynchronousAccess.WriteMode.Encrypted);
        lastSentLocation = location;
    }

    /**
     * The worker calls this between blocking steps. Once closeConnection sets aborted, the worker
     * unwinds through the exception that runStartSequence catches.
     */
    private synchronized void throwIfAborted(String operation)
            throws TagConnectionAbortedException {
        if (aborted) {
            throw new TagConnectionAbortedException("Tag Connection Thread aborting from " + operation);
        }
    }

    private LogChunk pullTagStatus()
            throws TagConnectionAbortedException, InterruptedException {

        // Two attempts to read the usage-count object at offset 0. A chunk counts only if it has
        // at least 72 bytes and a valid CRC. A random 500–2499 ms sleep separates the attempts,
        // with none after the last. The method returns null if both attempts fail.
        for (int i = 0; i < 2; ++i) {
            throwIfAborted("pullStatus");

            LogChunk chunk = tagAccess.readLog(
                    TagStatus.OBJECT_USAGE_COUNTS, 0, 0, false);
            if (chunk != null) {
                if (chunk.getData().length >= 72 && chunk.crcOk) {
                    return chunk;
                } else {
                    CLog.w(threadName, "pullTagStatus: short read, length=" + chunk.getData().length);
                }
            }

            throwIfAborted("pullStatus");
            if (i < 1) {
                sleep(CmtService.getRandom().nextInt(2000) + 500);
            }
        }
        return null;
    }

    /**
     * nextByteIndex is the index just past the last chunk read, or 0 when nothing was read.
     */
    private class LogReadResult {
        final long nextByteIndex;
        final int chunkCount;

        public LogReadResult(long nextByteIndex, int chunkCount) {
            this.nextByteIndex = nextByteIndex;
            this.chunkCount = chunkCount;
        }

        boolean hasData() {
            return chunkCount > 0;
        }

        @Override
        public String toString() {
            return "LogReadResult{" +
                    "nextByteIndex=" + nextByteIndex +
                    ", chunkCount=" + chunkCount +
                    '}';
        }
    }

    /**
     * Key for seenLogChunks. Two ids are equal only when offset, length and address all match.
     */
    private class LogChunkId {
        final long startOffset;
        final int length;
        final String mac;

        public LogChunkId(long startOffset, int length, String mac) {
            this.startOffset = startOffset;
            this.length = length;
            this.mac = mac;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LogChunkId that = (LogChunkId) o;

            if (startOffset != that.startOffset) return false;
            if (length != that.length) return false;
            return mac != null ? mac.equals(that.mac) : that.mac == null;

        }

        @Override
        public int hashCode() {
            // Folds the upper 32 bits of the offset into the lower, the same mixing Long.hashCode
            // uses, and then combines length and address with factor 31.
            int result = (int) (startOffset ^ (startOffset >>> 32));
            result = 31 * result + length;
            result = 31 * result + (mac != null ? mac.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "LogChunkId{" +
                    "startOffset=" + startOffset +
                    ", length=" + length +
                    ", mac='" + mac + '\'' +
                    '}';
        }
    }

    /**
     * Pulls up to the given number of bytes of trip log.
     *
     * @param nextByteIndex offset of the first byte to pull
     * @param length        maximum number of bytes to pull
     */
    private LogReadResult pullTripLog(long nextByteIndex, int length)
            throws TagConnectionAbortedException, InterruptedException {

        // Reads in requests of at most 0x400 bytes from curIndex, trying each request up to three
        // times. The tag may return fewer bytes than asked, so the index advances by what arrived.
        // Example: offset 5000, length 1500. The first read returns 1024 bytes, giving curIndex
        // 6024 and 476 bytes left. The next request asks for 476 and gets them, so the result is
        // index 6476 with 2 chunks.
        CLog.i(threadName, "pullLog attempt offset=" + nextByteIndex + " length=" + length);

        LogChunk lastChunk;

        // index after the last chunk read, 0 if nothing was read
        long endIndex = 0;

        int chunkCount = 0;

        long curIndex = nextByteIndex;

        do {
            lastChunk = null;
            LogChunk logChunk = null;
            // Retries until a CRC-valid chunk arrives. A random 500–2499 ms sleep follows each of
            // the first two failures.
            for (int i = 0; i < 3; ++i) {
                throwIfAborted("pullLog");
                int bytesToRead = Math.min(length, 0x400);
                logChunk = tagAccess.readLog(TagStatus.STREAM_TRIP_LOG,
                        curIndex,
                        bytesToRead,
                        false);

                if (logChunk != null && logChunk.crcOk) {
                    break;
                }

                throwIfAborted("pullLog");
                if (i < 2) {
                    sleep(CmtService.getRandom().nextInt(2000) + 500);
                }
            }

            if (logChunk != null && logChunk.crcOk) {
                // A chunk that starts before the requested offset is only logged; its data is
                // still kept and counted.
                if (logChunk.xferOffset < curIndex) {
                    CLog.w(threadName, "Log Chunk returned offset predating request.. data from future? " + logChunk.xferOffset + " < " + curIndex);
                }
                int tagBytesRead = logChunk.getData().length;
                length -= tagBytesRead;

                // Each good chunk is serialized to JSON and appended to the filter engine's
                // "tag_log_chunks" list.
                String json = CmtService.getGson().toJson(logChunk);
                FilterEngineHolder.getEngine(context).pushJSONListEntry("tag_log_chunks", json);
                // A CRC-valid chunk with no data still counts here, so hasData can be true with no
                // bytes moved. Such a chunk also ends the loop.
                ++chunkCount;

                curIndex += tagBytesRead;
                endIndex = curIndex;


                lastChunk = logChunk;
            }
        } while (lastChunk != null && lastChunk.getData().length > 0 && length > 0);

        if (chunkCount > 0) {
            CLog.i(threadName, "pullLog success offset=" + curIndex + " length=" + length);
        } else {
            CLog.e(threadName, "Could not read any trip log at offset " + nextByteIndex);
        }
        return new LogReadResult(endIndex, chunkCount);
    }

    /**
     * Pull trip logs from the tag
     *
     * @param tagStatus         an instance of the tag status containing the last offset pulled from
     * @param startingConnected this is true if this is the first time this is being run for this
     *                          connection
     */
    private void pullTripLogs(final TagStatus tagStatus, boolean startingConnected)
            throws TagConnectionAbortedException, InterruptedException {


        // 1024³ = 1073741824 still fits in an int, so the cast is exact. This cap effectively
        // means reading until the tag has nothing more.
        long maxBytes = 1024 * 1024 * 1024;
        LogReadResult result = pullTripLog(tagStatus.nextByteIndex, (int) maxBytes);
        // The stored index advances only when data arrived. After a failure, the next periodic
        // pass retries the same offset.
        if (result.hasData()) {
            tagStatus.nextByteIndex = result.nextByteIndex;
        } else {
            CLog.w(threadName, "pullTripLogs " + (startingConnected ? "start" : "periodic") + " failed index=" + tagStatus.nextByteIndex);
        }
    }

    /**
     * Modifies the caller's list through its iterator, so the list must support remove. A null
     * list is a no-op.
     */
    private void pullMissingTripLogs(final TagStatus tagStatus, List<TagConnectionResponse.LogChunkDesc> missingChunks)
            throws TagConnectionAbortedException, InterruptedException {
        if (missingChunks == null) {
            return;
        }

        int start = missingChunks.size();

        Iterator<TagConnectionResponse.LogChunkDesc> itr = missingChunks.iterator();
        while (itr.hasNext()) {
            TagConnectionResponse.LogChunkDesc chunkDesc = itr.next();
            LogChunkId logChunkId = new LogChunkId(chunkDesc.startOffset, chunkDesc.length, macAddress);
            // Each chunk not already seen is pulled for exactly its own length. It counts as
            // complete only if the read reaches its end: start 2048 with length 512 needs
            // nextByteIndex of at least 2560. A partly read chunk stays in the list and out of the
            // seen set.
            if (!seenLogChunks.contains(logChunkId)) {
                LogReadResult result = pullTripLog(chunkDesc.startOffset, chunkDesc.length);
                if (result.hasData() && result.nextByteIndex >= chunkDesc.startOffset + chunkDesc.length) {
                    // Fully pulled chunks are removed from the given list, so it ends up holding only
                    // chunks that are still missing. Chunks already in seenLogChunks are skipped
                    // but left in the list.
                    itr.remove();
                    seenLogChunks.add(logChunkId);
                }
            }
        }

        CLog.i(threadName, "pullMissingTripLogs start=" + start + " end=" + missingChunks.size());
    }

    /**
     * Builds a 17-byte packet: command byte 0x04, then up to 32 hex digits of the dash-stripped
     * device ID, two digits per byte, so "4f" becomes 0x4F. A shorter ID leaves the trailing bytes
     * zero, and digits after the 32nd are ignored. The ID needs an even number of digits, or
     * charAt throws.
     */
    private boolean setDeviceId() {
        String deviceId = config.getDeviceID();
        deviceId = deviceId.replace("-","");

        int maxlen = 16;

        byte[] b = new byte[17];

        CLog.i(threadName,"converting deviceid " + StringUtils.getShortenedString(deviceId) + " to binary");
        b[0] = 0x04;
        int j = 1;
        for (int i = 0; i < maxlen * 2; i += 2) {
            if (i < deviceId.length())
                b[j] = (byte) ((Character.digit(deviceId.charAt(i), 16) << 4) + Character.digit(deviceId.charAt(i + 1), 16));
            j++;
        }

        // Sent as an authenticated write. The write result is the method's result, and
        // runStartSequence treats false as fatal.
        return tagAccess.write(commandCharacteristic, b, TagSynchronousAccess.WriteMode.Authenticated);
    }

    /**
     * Skipped when the "tag_send_keepalive" preference is off. Sends the single command byte 16.
     * Any exception is logged and swallowed, so a keepalive failure never stops the start
     * sequence.
     */
    private void sendKeepAlive() {

        try {
            if (!Sp.get().getBoolean("tag_send_keepalive", AppConfiguration.PREF_TAG_SEND_KEEPALIVE_DEFAULT)) {
                return;
            }

            byte[] arr = new byte[1];
            arr[0] = 16;
            boolean success = tagAccess.write(commandCharacteristic, arr, TagSynchronousAccess.WriteMode.Authenticated);
            CLog.i(threadName, "sendKeepAliveInstruction success=" + success);
        } catch (Exception e) {
            CLog.e(threadName, "sendKeepAliveInstruction", e);
        }
    }

    /**
     * Runs instructions provided by the server
     */
    private void installInstructions(TagStatus status) {
        // Runs twice per connection: once with the stored server response and once after
        // registration. Instructions without a characteristic go to commandCharacteristic, and the
        // rest go to the named characteristic on the tag service. Each is Base64-decoded with
        // flags 0 and written encrypted; a failure is logged and the next instruction still runs.
        List<TagInstruction> instructions = status.getInstructions();
        if (instructions == null) {
            return;
        }

        BluetoothGattService service = gatt.getService(UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95"));

        List<TagInstruction> authInstructions = new ArrayList<>();
        for (TagInstruction curInstruction : instructions) {
            boolean success;
            BluetoothGattCharacteristic characteristic = commandCharacteristic;
            if (curInstruction.characteristic != null) {
                // Auth-characteristic instructions are collected instead of written. Together with
                // the status's session key they go to the authorizer, or are ignored when there is
                // none.
                if (curInstruction.characteristic.equals(authCharacteristicUuid)) {
                    authInstructions.add(curInstruction);
                    continue;
                } else {
                    characteristic = service.getCharacteristic(UUID.fromString(curInstruction.characteristic));
                }
            }
            success = tagAccess.write(characteristic, Base64.decode(curInstruction.data, 0), TagSynchronousAccess.WriteMode.Encrypted);
            if (!success) {
                CLog.w(threadName, "Failed " + curInstruction);
            }
        }

        if (authInstructions.size() > 0) {
            CLog.i(threadName, "Instructions included " + authInstructions.size() + "key installation entries");
            if (authorizer != null) {
                if (status.getSessionKey() != null) {
                    TagSessionKey sessionKey = status.getSessionKey();
                    CLog.i(threadName, "Installing new session key for tag " + macAddress + " hash " + sessionKey);
                    authorizer.installSessionKey(sessionKey, authInstructions);
                } else {
                    CLog.w(threadName, "Null session key provided with auth instructions");
                }
            } else {
                CLog.w(threadName, "Auth not supported - ignoring key installation instructions");
            }
        }
    }

    /**
     * Starts a firmware update if one is ready and reports the outcome.
     *
     * @return true if an update was attempted
     */
    private boolean applyFirmwareUpdate(TagStatus tagStatus) {
        // Acts only when firmwareUpdateReady is true. Any exception becomes the reported status
        // text. An "ota_attempted" entry with the desired version and status is pushed either way,
        // and true is returned even if the update failed. runStartSequence therefore skips its
        // second attempt after any try.
        if (tagStatus.firmwareUpdateReady()) {
            String status;
            try {
                firmwareUpdater.update(tagStatus.getFirmwareImage(),
                        tagStatus.getCRC(),
                        tagStatus.getCmac(),
                        gatt);
                status = firmwareUpdater.getStatus();
            } catch(Exception e) {
                CLog.e(threadName, "OTAFU failed: " + e.getMessage());
                status = "Exception: " + e.getMessage();
            }
            FilterEngineHolder.getEngine(context).pushJSON("ota_attempted",
                    "{\"version\": " + CmtService.getGson().toJson(tagStatus.getDesiredFirmwareVersion()) + ", \"status\": \"" + status + "\"}");
            return true;
        }

        return false;
    }

    /**
     * Called once per connection, before log transfer attaches. It zeroes the series counters and
     * tells the filter engine about a series break.
     */
    private void resetSeriesState() {
        seriesCount = 0;
        seriesStartMs = 0;
        FilterEngineHolder.getEngine(context).flagTagSeriesBreak();
    }

    /**
     * Every false return goes back through runStartSequence to run(), which closes the connection.
     * The order matters: the authorizer must exist before authorizeTag, and the tag must pass the
     * activation and authorization checks before log transfer and firmware update are attached.
     */
    private boolean initialize() {
        if (isAborted() || connectionState() != ConnectionState.INITIALIZING || gatt == null) {
            CLog.w(threadName, "initialize: aborting " + connectionState());
            return false;
        }

        String message = "Connected to tag: " + macAddress;
        // The toast is shown before any of the checks below have passed.
        CmtService.toast(context, message, false);

        if (companyId == 0) {
            if (!statusManager.queryIfConnectable(context, macAddress)) {
                CLog.i(threadName, "Not connectable " + macAddress);
                return false;
            }
        } else {
            // A known company id is stored directly
            statusManager.setCompanyId(macAddress, companyId);
        }

        BluetoothGattService service = gatt.getService(UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95"));

        if (service == null) {
            CLog.e(threadName, "Can't find tag service");
            return false;
        }

        commandCharacteristic = service.getCharacteristic(
                UUID.fromString("EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C"));
        if (commandCharacteristic == null) {
            CLog.e(threadName, "Can't find tag command characteristic");
            return false;
        }

        // False only when the auth characteristic is missing under mode ALWAYS, which also
        // blacklists the tag.
        if (!setupAuthorization(service, config.getTagEncryptionMode())) {
            return false;
        }

        streamCharacteristic = service.getCharacteristic(
                UUID.fromString("A5BC4B30-0D1E-4AB7-9C66-7C6E76398972"));
        if (streamCharacteristic == null) {
            CLog.e(threadName, "Can't find tag stream characteristic");
            return false;
        }

        if (!gatt.setCharacteristicNotification(streamCharacteristic, true)) {
            CLog.e(threadName, "Can't register for updates on stream characteristic");
            return false;
        }

        // If we were able to set up an authorizer, try to authorize with the tag. If that fails,
        // we're done.
        if (authorizer != null) {
            CLog.i(threadName, "Starting to authorize...");
            TagAuthorizer.AuthorizeResult authorizeResult = authorizer.authorizeTag();
            if (authorizeResult == TagAuthorizer.AuthorizeResult.FAIL_SERVER_REJECTION) {
                CLog.i(threadName,
                        String.format("Auth failed due to server rejection: Blacklisting %s for %d seconds", macAddress, config.getTagBlacklistTimeServerRejectionSeconds()));
                blacklist.add(macAddress, config.getTagBlacklistTimeServerRejectionSeconds());
                return false;
            } else if (authorizeResult != TagAuthorizer.AuthorizeResult.SUCCESS) {
                CLog.i(threadName, "Unable to authorize... connection unlikely to work");
                blacklist.add(macAddress, config.getTagBlacklistTimeGeneralFailureSeconds());
                return false;
            }
        }

        // The tag must be activated, and must require authorization when encryption is always on.
        if (!tagAccess.isTagActivated()) {
            CLog.e(threadName, "Connected tag is not activated. Probably hijacked from activation thread");
            return false;
        } else if (!tagAccess.isTagAuthorizationRequired() &&
                config.getTagEncryptionMode() == TagEncryptionMode.ALWAYS) {
            CLog.i(threadName, "Authorization not required for TagEncrytionMode.ALWAYS - blacklisting and disconnecting");
            blacklist.add(macAddress, config.getTagBlacklistTimeGeneralFailureSeconds());
            return false;
        }

        resetSeriesState();

        if (!logXfer.attach(gatt)) {
            CLog.e(threadName, "Unable to initialise log xfer");
            return false;
        }

        if (!firmwareUpdater.initialize(gatt)) {
            CLog.e(threadName, "Unable to initialise OTA");
            return false;
        }

        // Covers the time since services became ready. Example: 2000 ms since start, minus 300
        // connect and 1200 discover, gives 500.
        connInitLatencyMs = SystemClock.uptimeMillis() - connectStartMs - discoverLatencyMs - connectLatencyMs;

        return true;
    }

    /**
     * Each thrown exception is caught at the end of this method. An abort exception means
     * closeConnection already ran. In every case control returns to run(), which closes the
     * connection.
     */
    private void runStartSequence() {

        try {
            if (!initialize()) {
                return; // will result in tag disconnect
            }

            CLog.i(threadName, "Running tag startsequence");

            FilterEngineHolder.getEngine(context).pushJSON("tag_connect", "true");

            if (!setDeviceId()) {
                throw new Exception("Failed to set device ID");
            }

            throwIfAborted("set device");

            // note version
            byte[] tagTypeCommand = new byte[2];
            // Two-byte command 0x12 0x01, written authenticated. Its result is not checked.
            tagTypeCommand[0] = (byte) 0x12;
            tagTypeCommand[1] = (byte) 0x01;
            tagAccess.write(commandCharacteristic, tagTypeCommand, TagSynchronousAccess.WriteMode.Authenticated);

            throwIfAborted("note version");
            sendKeepAlive();

            throwIfAborted("keepalive");
            // Without a readable status block the connection is closed and the sequence ends.
            LogChunk statusChunk = pullTagStatus();
            if (statusChunk == null) {
                closeConnection();
                throw new Exception("Log xfer failed");
            }
            // A nonzero return is only logged. The TagStatus below is built from the MAC parsed
            // out of the same block.
            if (FilterEngineHolder.getEngine(context).pushRawTagStatus(statusChunk.getData()) != 0) {
                CLog.e(threadName, "Nonzero status pushing status block to FIL to parse!");
            }
            final TagStatus status = new TagStatus(TagStatus.parseMac(statusChunk.getData()));
            // Loads the response saved from the previous registration. Instructions, firmware and
            // missing chunks therefore act on that response until registration returns a new one.
            status.setServerResponse(statusManager.loadServerResponse(status.tagMacAddress));
            status.updateStats(statusChunk, connectStartMs, connectLatencyMs, discoverLatencyMs, connInitLatencyMs);
            throwIfAborted("status read");

            connectionAttempt.setSuccess(true);
            connectionAttempt.setConnectLatencyMs(connectLatencyMs);
            connectionAttempt.setDiscoverLatencyMs(discoverLatencyMs);
            connectionAttempt.setConnInitLatencyMs(connInitLatencyMs);
            FilterEngineHolder.getEngine(context).pushJSONListEntry("tag_connection", CmtService.getGson().toJson(connectionAttempt));
            CmtService.getGson().toJson(connectionAttempt);

            // From here on, a disconnect event closes the connection and stream notifications kick
            // the watchdog. Impact alerts still need startOfLastTrip, which is set on the next
            // line.
            setState(ConnectionState.CONNECTED);
            startOfLastTrip = status.getStartOfLastTrip();
            CLog.i(threadName, "startOfLastTrip=" + startOfLastTrip);

            listener.onTagConnected(this, status);

            // only act on the instructions if we claim connection
            throwIfAborted("pre instructions");
            installInstructions(status);

            throwIfAborted("pre fastOTA");
            boolean didAttemptUpdate = applyFirmwareUpdate(status);

            // The chunk list from the stored response is kept as a fallback in case the new
            // response carries none.
            List<TagConnectionResponse.LogChunkDesc> missingChunks = status.getMissingLogChunks();

            byte[] tagChallenge = null;
            if (authorizer != null) {
                // The challenge is read before registration and sent to the server along with the
                // status.
                tagChallenge = authorizer.readTagChallenge();
            }

            // Replaces the server response, so the getters below reflect the fresh registration.
            status.setServerResponse(statusManager.registerTagConnection(status, tagChallenge));

            List<TagConnectionResponse.LogChunkDesc> serverChunks = status.getMissingLogChunks();
            if (serverChunks != null) {
                missingChunks = serverChunks;
            }
            lpwanTag = status.getLpwanDeviceType() > 0;

            throwIfAborted("pre pull logs");

            // The first full pull runs from the stored index, before the specifically missing
            // chunks.
            pullTripLogs(status, true);

            pullMissingTripLogs(status, missingChunks);

            // run instructions again with the server's response
            throwIfAborted("instructions");
            installInstructions(status);

            throwIfAborted("second OTA attempt");
            if(!didAttemptUpdate){
                applyFirmwareUpdate(status);
            }

            throwIfAborted("OTA");

            // Each pass writes the pending location, writes the time once per connection, sleeps
            // one minute, and then pulls new logs if still CONNECTED. pendingLocation is never
            // cleared here, so the same location is rewritten every minute until updateLocation
            // replaces it.
            boolean notifiedTime = false;
            while (true) {
                if (pendingLocation != null) {
                    sendLocation(pendingLocation);
                    if (!notifiedTime) {
                        throwIfAborted("set_time");
                        // The packet is 9 bytes: one command byte, the 4-byte connection nonce,
                        // and 4 bytes of seconds: the last fix's epoch plus the time since, divided by 1000 to get
                        // seconds, so 1234567000 becomes 1234567. The time is written once per
                        // connection. If it cannot be written, it is retried on the next pass.
                        ByteBuffer b = ByteBuffer.allocate(9);
                        b.order(ByteOrder.LITTLE_ENDIAN);
                        b.put((byte)0x02);
                        b.putInt(status.connectionNonce);

                        long epochSeconds;
                        synchronized (this){
                            // Ages the last fix by the uptime elapsed since it was received.
                            // Example: epoch 1000000 received 5000 ms ago gives 1005000, which is
                            // written as 1005.
                            epochSeconds = lastLocationEpoch + (SystemClock.uptimeMillis() - lastLocationReceivedMs);
                        }
                        // Zero leaves the time unsent. notifiedTime stays false, so the next pass
                        // tries again.
                        if(epochSeconds != 0){
                            b.putInt((int)(epochSeconds / 1000));
                            if (tagAccess.write(commandCharacteristic, b.array(), TagSynchronousAccess.WriteMode.Authenticated)) {
                                CLog.i(threadName, "Set tag timestamp to " + lastLocationEpoch);
                                notifiedTime = true;
                            } else {
                                CLog.w(threadName, "could not set tag timestamp");
                            }
                        }else{
                            CLog.e(threadName, "could not set tag timestamp because epoch = 0");
                        }
                    }
                }
                try {
                    // An interrupt during the sleep ends the loop directly, not through the
                    // InterruptedException handler below.
                    sleep(1 * 60 * 1000);
                } catch (InterruptedException e) {
                    break;
                }

                // Any other state, such as DISCONNECTING after closeConnection, ends the loop.
                if (connectionState() == ConnectionState.CONNECTED) {
                    throwIfAborted("pull_logs_periodic");
                    pullTripLogs(status, false);
                } else {
                    break;
                }
            }

        } catch (TagConnectionAbortedException tcae) {
            CLog.i(threadName, "CheckAborted: " + tcae.getMessage());
        } catch (InterruptedException e) {
            CLog.w(threadName, "Interrupted during start sequence");
        } catch (Exception e) {
            CLog.e(threadName, e.getMessage(), e);
        }

        CLog.i(threadName, "Exiting");

    }

    /**
     * Checked by run, initialize, every GATT callback and the impact reader, so each stops working
     * once closeConnection has run.
     */
    private boolean isAborted() {
        return aborted;
    }

    /**
     * Closes a connection to the tag.
     */
    void closeConnection() {
        // Can be called from the worker, from GATT callbacks or from handler runnables. The order
        // is: mark aborted and DISCONNECTING under the monitor, release blocked tag operations,
        // stop the watchdog and impact reader, report, then disconnect the gatt. DISCONNECTED is
        // set and the listener told last.
        TelematicsManager.setHandlerInfo("CloseConnection");
        final ConnectionState prevState;

        // the synchronized part of this ensures we only do this once.
        synchronized (this) {
            if (aborted) {
                return;
            }

            CLog.i(threadName, "closeConnection: closing connection to tag " + macAddress);
            aborted = true;
            if (authorizer != null) {
                authorizer.abort();
            }
            prevState = this.state;
            // setState locks the same monitor again. Java monitors are reentrant, so this does not
            // block.
            setState(ConnectionState.DISCONNECTING);
        }

        // Null when connectGatt returned null in the constructor.
        if (tagAccess != null) {
            tagAccess.abort();
        }

        watchdog.cancel();

        if (impactReader != null) {
            impactReader.cancel();
        }

        // Latencies are copied at close time, so values measured after the start sequence reported
        // are included.
        if (connectionAttempt.shouldSendOnAbort()) {
            connectionAttempt.setConnectLatencyMs(connectLatencyMs);
            connectionAttempt.setDiscoverLatencyMs(discoverLatencyMs);
            connectionAttempt.setConnInitLatencyMs(connInitLatencyMs);

            CmtService.getGson().toJson(connectionAttempt);
            FilterEngineHolder.getEngine(context).pushJSONListEntry("tag_connection", CmtService.getGson().toJson(connectionAttempt));
        }

        FraudTuple tuple;
        FilterEngineHolder.getEngine(context).tagDisconnected();

        // increment our connection failure count (if we haven't even made it to discovery
        // phase), otherwise zero this out.
        if (discoverLatencyMs < 0) {
            ++consecutiveFailures;
        } else {
            consecutiveFailures = 0;
        }

        CLog.i(threadName, "Connection attempt report: connected: " + connectLatencyMs + " ms; discovered: " + discoverLatencyMs + " ms; init: " + connInitLatencyMs + " ms; Consec=" + consecutiveFailures);

        // A previous state of CONNECTED reports a connect success; any earlier state reports a
        // failure. Both carry the time since connectStartMs.
        if (prevState != ConnectionState.DISCONNECTING &&
                prevState != ConnectionState.DISCONNECTED) {
            CLog.i(threadName, "closeConnection to " + macAddress + " was " + prevState);
            tuple = new FraudTuple(prevState == ConnectionState.CONNECTED ?
                    FraudTuple.FraudEvent.BTLE_CONNECT_SUCCESS : FraudTuple.FraudEvent.BTLE_CONNECT_FAILURE,
                    macAddress, null, null, null,
                    SystemClock.uptimeMillis() - connectStartMs, null);
            FraudReporter.report(tuple);
        } else {
            CLog.i(threadName, "closeConnection: already " + prevState);
        }

        // disconnect comes before close, and close releases the gatt. An exception from either is
        // logged, and closing continues.
        try {
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        } catch (Exception e) {
            CLog.e(threadName, "closeConnection", e);
        }
        // When the handler's thread has ended, the state stays DISCONNECTING and the listener is
        // not told.
        if (!handler.getLooper().getThread().isAlive()) {
            CLog.w(threadName, "closeConnection: thread is not alive");
        } else {
            setState(ConnectionState.DISCONNECTED);
            // Inside the anonymous Runnable, this would refer to the Runnable, so the outer
            // instance is captured first.
            TagConnectionThread thiz = this;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onTagDisconnected(thiz);
                }
            });
        }
    }

    /**
     * The Bluetooth stack invokes these callbacks on a thread of its own choosing. Connect and
     * discovery work is posted to the handler with delays, and every callback does nothing after
     * abort.
     */
    private class GattCallback extends BluetoothGattCallback {

        /**
         * Re-read from preferences on each connect. It decides whether raw stream packets are
         * forwarded to the filter engine.
         */
        private boolean telematicsLoggingEnabled = true;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            if (isAborted()) {
                return;
            }

            // After the backoff-scaled delay, discovery starts only if the state is still
            // CONNECTING. The watchdog is rescheduled for the discovery phase. Example without BT5
            // APIs and no failures: discovery at 1000 ms and watchdog at 7000 ms; after two
            // failures: 3000 and 21000.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                CLog.i("TagGattCallback", "Connected to GATT server.");
                telematicsLoggingEnabled = Sp.get(context).getBoolean("enable_tag_telematics_logging",
                        AppConfiguration.PREF_ENABLE_TAG_TELEMATICS_LOGGING_DEFAULT);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAborted()) {
                            return;
                        }
                        TelematicsManager.setHandlerInfo("BtStartServiceDiscovery");
                        // Guards against a repeated connected event, or a close that happened
                        // during the delay.
                        if (connectionState() != ConnectionState.CONNECTING) {
                            CLog.w(threadName, "Service discovery: " + connectionState());
                        } else {
                            connectLatencyMs = SystemClock.uptimeMillis() - connectStartMs;

                            // Attempts to discover services after successful connection.
                            setState(ConnectionState.DISCOVERING);
                            CLog.i(threadName, "Attempting to start service discovery:" +
                                    TagConnectionThread.this.gatt.discoverServices());
                        }
                    }
                }, backoffDelay(serviceDiscoveryDelayMs));

                watchdog.schedule(backoffDelay(serviceDiscoveryDelayMs + 6000), "discovering");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                ConnectionState preDisconnectState = connectionState();
                if (preDisconnectState == ConnectionState.CONNECTED) {
                    CLog.i(threadName, "onConnectionStateChange: disconnected. In state " + preDisconnectState);
                    closeConnection();
                } else {
                    CLog.i(threadName, "onConnectionStateChange: ignoring disconnected. In state " + preDisconnectState);
                }
            } else {
                CLog.i(threadName, "onConnectionStateChange: ignoring profile state " + newState + " status= " + status + " currstate= " + connectionState());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (isAborted()) {
                return;
            }
            // On success, the watchdog is kicked at once. After the ready delay, the discover
            // latency is recorded, the state moves to INITIALIZING and the worker is released. Any
            // other status closes the connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TelematicsManager.setHandlerInfo("ConnectionStartDelay");
                        // The measured discovery time includes the discovery and ready delays
                        // themselves.
                        discoverLatencyMs = SystemClock.uptimeMillis() - connectStartMs - connectLatencyMs;
                        setState(ConnectionState.INITIALIZING);
                        servicesDiscoveredLatch.countDown();

                    }
                }, backoffDelay(servicesReadyDelayMs));
                watchdog.kick("discovered");
            } else {
                CLog.w(threadName, "onServicesDiscovered received: " + status);
                closeConnection();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            if (isAborted()) {
                return;
            }
            // Completes the matching synchronous write in tagAccess. The watchdog is kicked
            // whatever the status.
            tagAccess.writeNotify(characteristic, status);
            watchdog.kick("write");
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (isAborted()) {
                return;
            }
            // Read results always reach tagAccess, but only successful reads kick the watchdog.
            tagAccess.readNotify(characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                watchdog.kick("read");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            if (isAborted()) {
                return;
            }
            if (connectionState() == ConnectionState.CONNECTED) {
                watchdog.kick("charChanged");
            }
            // Every notification passes through decryptPacket and then notifyNotify on tagAccess,
            // whichever characteristic it came from.
            tagAccess.decryptPacket(characteristic);
            tagAccess.notifyNotify(characteristic);


            // On the stream characteristic, first byte 2 is handled as an impact alert and 5 as a
            // close request; other values are only forwarded.
            if (characteristic == streamCharacteristic) {

                byte[] data = characteristic.getValue();

                if(telematicsLoggingEnabled) {
                    FilterEngineHolder.getEngine(context).pushRawTagPacket(data, macAddress);
                }

                // code to parse impact if we receive one here
                if (data[0] == 2) {

                    TagImpactData impact = parseImpact(data);
                    if (impact == null) {
                        return;
                    }

                    // Alerts are dropped until the start sequence has read startOfLastTrip from
                    // status.
                    if (startOfLastTrip < 0) {
                        CLog.w(threadName, "Tag sent IMPACT ALERT, but no start of last trip. impactCount=" + (int) impact.count);
                        return;
                    }

                    // the listener decides whether this impact is handled
                    if (!listener.onImpact(impact)) {
                        return;
                    }

                    // we want the absolute offset in the log to begin pulling from at the
                    // tag. this is startOfLastTrip + the log offset in the impact packet
                    final long impactOffset = startOfLastTrip + impact.logOffset;

                    CLog.i(threadName, "Tag sent IMPACT ALERT: impactOffset=" + impactOffset + " startOfLastTrip=" + startOfLastTrip + " logOffset=" + impact.logOffset + " impactCount=" + (int) impact.count);

                    // An existing reader's deadline is always moved to the new one. A new reader
                    // starts only when none exists or the old one is done, so at most one runs at
                    // a time and a running reader keeps its offset.
                    long deadline = SystemClock.uptimeMillis() +
                            config.getImpactAlertLifespan();
                    if (impactReader != null) {
                        impactReader.setDeadline(deadline);
                    }
                    if (impactReader == null || impactReader.isDone()) {
                        impactReader = new ImpactTagLogReader(impactOffset, deadline);
                        impactReader.start();
                    }
                } else if (data[0] == 5) {
                    CLog.i(threadName, "Tag requested we close connection now");
                    closeConnection();
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            CLog.i(threadName, "ONwrite");
            if (isAborted()) {
                return;
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (isAborted()) {
                return;
            }
            CLog.i(threadName, "Got RSSI " + rssi + "," + status);
        }


    }

    /**
     * Follows the trip log from the impact offset in 1024-byte requests. Each non-empty chunk goes
     * to ImpactManager and the filter engine, and the offset advances. An empty read waits 3
     * seconds. The reader stops at the deadline, on cancel, on abort, or once the state leaves
     * CONNECTED; any exception also ends it.
     */
    private class ImpactTagLogReader extends Thread {
        /**
         * Uptime milliseconds, read and changed under the reader's own monitor. readOffset is
         * touched only by the reader thread.
         */
        long deadlineMs;
        long readOffset;
        boolean stopped;


        public ImpactTagLogReader(long startAtOffset, long deadlineMs) {
            readOffset = startAtOffset;
            this.deadlineMs = deadlineMs;
            stopped = false;
        }

        @Override
        public void run() {
            // if the set delay from when the impact is parsed from the tag elapses,
            // or the connection is closed/aborted, we close this down
            try {
                CLog.i(threadName, "ImpactTagLogReader: start");
                while (connectionState() == ConnectionState.CONNECTED && !isAborted() && !stopped) {
                    synchronized (this) {
                        // The deadline check is under the lock because setDeadline may move it
                        // from the callback thread at the same time.
                        if (SystemClock.uptimeMillis() > deadlineMs || stopped) {
                            stopped = true;
                            break;
                        }
                    }

                    CLog.i(threadName, "ImpactTagLogReader: read offset=" + readOffset);
                    LogChunk chunk = tagAccess.readLog(TagStatus.STREAM_TRIP_LOG, readOffset, 1024, true);

                    if (chunk != null && chunk.getData().length > 0) {
                        ImpactManager.getInstance(context).addTagLog(chunk);
                        String json = CmtService.getGson().toJson(chunk);
                        FilterEngineHolder.getEngine(context).pushJSONListEntry("tag_log_chunks", json);
                    }

                    int gottenDataLength = chunk == null ? 0 : chunk.getData().length;

                    // nothing new yet: wait a few seconds before reading again
                    if (gottenDataLength == 0) {
                        sleep(3 * 1000);
                    } else {
                        readOffset += gottenDataLength;
                    }
                }
            } catch (InterruptedException e) {
                CLog.e(threadName, "ImpactTagLogReader: thread interrupted");
            } catch (Exception e) {
                CLog.e(threadName, "ImpactTagLogReader", e);
            }
            CLog.i(threadName, "ImpactTagLogReader: done");
        }

        /**
         * Takes effect at the next loop check. It does not interrupt a read or sleep already in
         * progress.
         */
        public synchronized void cancel() {
            stopped = true;
        }

        public synchronized boolean isDone() {
            // Also true before start() is called, because an unstarted thread is not alive.
            return stopped || !isAlive();
        }

        public synchronized void setDeadline(long deadlineMs) {
            this.deadlineMs = deadlineMs;
        }
    }

    /**
     * Parses a little-endian alert. Byte 0 is the alert byte. Bytes 1–4 are an int g-force, and
     * magnitude is sqrt(|g|/1024), so 4096 gives 2.0. Bytes 5–7 are a signed 24-bit log offset,
     * and byte 8 is an unsigned count times ten. Missing trailing bytes keep -1 for longitude and
     * finalHeading, while a packet too short for the first nine bytes returns null.
     */
    private TagImpactData parseImpact(byte[] data) {
        try {
            ByteBuffer b = ByteBuffer.wrap(data);
            b.order(ByteOrder.LITTLE_ENDIAN);
            b.get(); // alert byte
            int gForce = b.getInt();
            double magnitude = Math.sqrt(Math.abs(gForce / 1024.0));

            int logOffset = b.get() & 0x000000FF
                    | ((b.get() & 0x000000FF) << 8)
                    | ((b.get() & 0x000000FF) << 16);

            // Sign-extends 24 bits: bytes 00 F8 FF give 16775168, which is at least 8388608, so
            // 16777216 is subtracted to give -2048.
            if (logOffset >= 1 << 23) {
                logOffset -= 1 << 24;
            }

            int impactCount = b.get();
            // Makes the byte unsigned: 0xC8 reads as -56, becomes 200, and then 2000 after
            // multiplying by ten.
            if (impactCount < 0) {
                impactCount += 256;
            }
            impactCount *= 10;

            short longitude = -1;
            short finalHeading = -1;
            try {
                // Skips an int and a short. The next two shorts go into longitude and
                // finalHeading.
                b.getInt();
                b.getShort();
                longitude = b.getShort();
                finalHeading = b.getShort();
            } catch (Exception e) {
                CLog.e(threadName, "parseImpact: additional bytes", e);
            }
            return new TagImpactData(magnitude, impactCount, logOffset, longitude, finalHeading);
        } catch (Exception e) {
            CLog.e(threadName, "parseImpact: failure", e);
        }
        return null;
    }

    /**
     * NEVER succeeds with no authorizer. Any other mode looks up the auth characteristic and lets
     * createAuthorizer decide.
     */
    private boolean setupAuthorization(BluetoothGattService service, TagEncryptionMode encryptionMode) {
        if (encryptionMode == TagEncryptionMode.NEVER) {
            CLog.i(threadName, "TagEncryptionMode NEVER - not discovering auth characteristic");
            return true;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(
                UUID.fromString("9736cbd5-3f0c-476b-8a39-ed0c72885bce"));
        return createAuthorizer(characteristic, encryptionMode);
    }

    private boolean createAuthorizer(BluetoothGattCharacteristic characteristic, TagEncryptionMode encryptionMode) {
        // A missing characteristic fails and blacklists only under mode ALWAYS. Other modes
        // continue without authorization.
        if (characteristic == null) {
            if (encryptionMode == TagEncryptionMode.ALWAYS) {
                CLog.i(threadName, "No authcharacteristic with TagEncryptionMode.ALWAYS - adding to blacklist and disconnecting");
                blacklist.add(macAddress, config.getTagBlacklistTimeGeneralFailureSeconds());
                return false;
            } else {
                // a missing auth characteristic is taken to mean older firmware
                CLog.i(threadName, "No tag authcharacteristic - must be older firmware");
                return true;
            }
        } else {
            // The authorizer shares tagAccess with log transfer and firmware update, so its reads
            // and writes go through the same synchronous access.
            authorizer = new TagAuthorizer(context, macAddress, characteristic, tagAccess);
        }

        return true;
    }

}
