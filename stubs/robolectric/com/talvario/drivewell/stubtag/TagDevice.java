/*
 * Stand-in for the Bluetooth tag in the car, a device that can't be had here: a plain tag played
 * through Robolectric's Bluetooth shadows (so it is compiled with the tests' class path). In range
 * it advertises every second as a tag does (flags, then iBeacon-style manufacturer data of company
 * 0x4C with the generic tag UUID, or the recovery UUID while it calls for stolen-vehicle
 * recovery), and it answers the phone's GATT connection: the tag service with its command, stream,
 * log and auth characteristics; the auth challenge, with the session keys the app server
 * stand-in gives out, which the tag derives from the secret the two share (the setting
 * stubtag.secret.<MAC>, 64 hex digits); encrypted, signed commands after that; and reads of its
 * status block and of its trip log through the log transfer protocol. While connected it streams
 * a motion packet every second, and an impact alert when impact is called. It holds one recorded
 * trip from the start; recordTrip adds more.
 */
package com.talvario.drivewell.stubtag;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class TagDevice {

    /** The setting, per tag MAC (AA:BB:CC:DD:EE:FF), holding the secret the tag shares with the app server. */
    public static final String SECRET_SETTING = "stubtag.secret.";

    static final UUID SERVICE = UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95");
    static final UUID COMMAND = UUID.fromString("EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C");
    static final UUID STREAM = UUID.fromString("A5BC4B30-0D1E-4AB7-9C66-7C6E76398972");
    static final UUID LOG = UUID.fromString("8AC32D3F-5CB9-4D44-BEC2-EE689169F626");
    static final UUID AUTH = UUID.fromString("9736cbd5-3f0c-476b-8a39-ed0c72885bce");

    /** The tag UUIDs it advertises: these 13 bytes, then the kind (generic 7, recovery 9), then 0, 0. */
    private static final byte[] UUID_PREFIX = {0x6d, 0x3e, 0x1a, (byte) 0x90, 0x52, 0x7c, 0x4b, 0x0e,
            (byte) 0x9a, 0x41, (byte) 0xd2, (byte) 0x83, 0x5f};
    private static final byte GENERIC = 7;
    private static final byte RECOVERY = 9;

    /** Flags the auth characteristic reads as (then the 16-byte challenge). */
    private static final int AUTH_REQUIRED = 1;
    private static final int AUTH_AUTHORIZED = 4;

    // Commands on the command characteristic
    private static final int READ_LOG = 0x01;
    private static final int SET_TIME = 0x02;
    private static final int DEVICE_ID = 0x04;
    private static final int LOCATION = 0x16;
    // Writes on the auth characteristic
    private static final int AUTHENTICATE = 0x01;
    private static final int INSTALL_KEY = 0x02;

    // What a read-log command names
    private static final byte STREAM_TRIP_LOG = 1;
    private static final byte OBJECT_USAGE_COUNTS = 2;
    private static final int STATUS_BLOCK_BYTES = 72;
    private static final int PACKET_BYTES = 20;

    private static final long ADVERT_INTERVAL_MS = 1000;
    private static final long MOTION_INTERVAL_MS = 1000;

    public final String mac;
    private final byte[] secret;
    private final SecureRandom random = new SecureRandom();
    private final Handler main = new Handler(Looper.getMainLooper());

    // What the tag keeps: its counts, its trip log and the session keys installed (newest first)
    private int connections;
    private int trips;
    private int startOfLastTrip = -1;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final List<byte[]> keys = new ArrayList<>();
    private boolean recovery;

    private BluetoothDevice device;
    private ScanResult advert;
    private ScheduledExecutorService radio;
    private volatile Link link;

    /**
     * A tag with the secret of the setting stubtag.secret.MAC; with none set, a new one becomes
     * the setting (which the app server stand-in in this JVM reads).
     */
    public TagDevice(String mac) {
        this.mac = mac.toUpperCase(Locale.US);
        String hex = System.getProperty(SECRET_SETTING + this.mac);
        if (hex == null) {
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            hex = String.format("%064x", new java.math.BigInteger(1, bytes));
            System.setProperty(SECRET_SETTING + this.mac, hex);
        }
        secret = new byte[32];
        for (int i = 0; i < secret.length; i++) {
            secret[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        int[] sample = new int[300];
        for (int second = 0; second < sample.length; second++) {
            sample[second] = Math.min(second, Math.min(sample.length - second, 50));
        }
        recordTrip(System.currentTimeMillis() - 10 * 60 * 1000, sample);
    }

    /**
     * Adds a trip to the log as the tag records one, from startMs at these speeds (km/h), a record
     * a second: epoch seconds (4 bytes), speed (1 byte) and the acceleration on three axes (1 byte
     * each, in 1/64 g: forward, sideways, up), little-endian. The status block counts it and
     * points at its start.
     */
    public synchronized void recordTrip(long startMs, int... kmh) {
        ByteBuffer b = ByteBuffer.allocate(8 * kmh.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int s = 0; s < kmh.length; s++) {
            double forward = s == 0 ? 0 : (kmh[s] - kmh[s - 1]) / 3.6 / 9.81 * 64;
            b.putInt((int) (startMs / 1000 + s)).put((byte) kmh[s]).put((byte) Math.round(forward)).put((byte) 0).put((byte) 64);
        }
        startOfLastTrip = log.size();
        log.write(b.array(), 0, b.limit());
        trips++;
    }

    /**
     * An impact of this planar magnitude (g) at the last record of the last trip, the tag's impact
     * number count: a connected phone that proved its key gets the alert on the stream (2, the
     * magnitude squared in 1/1024 g² (4 bytes), the offset in the trip (3 bytes), the count, 6
     * bytes, the duration in ms and the seconds since, 2 bytes each).
     */
    public void impact(double g, int count) {
        Link l = link;
        if (l == null || l.key == null) {
            return;
        }
        int offset;
        synchronized (this) {
            offset = log.size() - 8 - startOfLastTrip;
        }
        ByteBuffer b = ByteBuffer.allocate(PACKET_BYTES).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 2).putInt((int) Math.round(g * g * 1024)).put((byte) offset).put((byte) (offset >> 8))
                .put((byte) (offset >> 16)).put((byte) count).putInt(0).putShort((short) 0).putShort((short) 100).putShort((short) 0);
        radio.execute(() -> l.notifyPhone(STREAM, b.array()));
    }

    /** Calls for stolen-vehicle recovery (advertises the recovery UUID) or stops. */
    public synchronized void callForRecovery(boolean on) {
        recovery = on;
        advert = null;
    }

    /** True while a phone is connected that proved a session key. */
    public boolean isAuthenticated() {
        Link l = link;
        return l != null && l.key != null;
    }

    /** True once the connected phone has read the trip log to its end. */
    public boolean logReadToEnd() {
        Link l = link;
        return l != null && l.logEnd;
    }

    /** Comes into the phone's range: it advertises, and a phone can connect. */
    public synchronized void comeInRange() {
        if (radio != null) {
            return;
        }
        device = adapter().getRemoteDevice(mac);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(this::connected);
        radio = Executors.newSingleThreadScheduledExecutor();
        main.post(advertising);
    }

    /** Leaves the phone's range: no more adverts, and the connection drops. */
    public void leaveRange() {
        Link l;
        synchronized (this) {
            if (radio == null) {
                return;
            }
            main.removeCallbacks(advertising);
            ((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(null);
            BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
            if (scanner != null && advert != null) {
                Collection<ScanResult> heard = ReflectionHelpers.getField(Shadow.extract(scanner), "scanResults");
                heard.remove(advert);
            }
            l = link;
        }
        if (l != null) {
            ((ShadowBluetoothGatt) Shadow.extract(l.gatt)).notifyDisconnection(mac);
        }
        synchronized (this) {
            radio.shutdownNow();
            radio = null;
        }
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private final Runnable advertising = new Runnable() {
        @Override
        public void run() {
            advertise();
            main.postDelayed(this, ADVERT_INTERVAL_MS);
        }
    };

    /**
     * One advert, heard by the phone's scans whose filters it matches (scans started later hear
     * it too). A connected tag doesn't advertise; with Bluetooth off the phone hears nothing.
     */
    private void advertise() {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (scanner == null || link != null) {
            return;
        }
        ShadowBluetoothLeScanner shadow = Shadow.extract(scanner);
        ScanResult result;
        synchronized (this) {
            if (advert == null) {
                advert = new ScanResult(device, ScanRecord.parseFromBytes(advertRecord()), -60, SystemClock.elapsedRealtimeNanos());
                shadow.addScanResult(advert);
            }
            result = advert;
        }
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadow.getActiveScans())) {
            boolean matches = scan.scanFilters() == null || scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters() == null ? new ArrayList<ScanFilter>() : scan.scanFilters()) {
                matches |= filter.matches(result);
            }
            if (matches && scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private byte[] advertRecord() {
        ByteBuffer b = ByteBuffer.allocate(30);
        b.put((byte) 2).put((byte) 0x01).put((byte) 0x06);  // flags: LE general discoverable, no BR/EDR
        b.put((byte) 26).put((byte) 0xFF).put((byte) 0x4C).put((byte) 0x00).put((byte) 0x02).put((byte) 0x15);
        b.put(UUID_PREFIX).put(recovery ? RECOVERY : GENERIC).put((byte) 0).put((byte) 0);
        b.putShort((short) 1).putShort((short) trips).put((byte) -59);  // major, minor, tx power
        return b.array();
    }

    /** A phone connects: the tag's side of the link takes the phone's GATT callbacks. */
    private void connected(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        Link l = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(l);
        shadow.addDiscoverableService(l.service);
        for (BluetoothGattCharacteristic c : l.service.getCharacteristics()) {
            shadow.allowCharacteristicNotification(c);
        }
        synchronized (this) {
            connections++;
            link = l;
            radio.execute(() -> shadow.notifyConnection(mac));
        }
    }

    private synchronized byte[] statusBlock() {
        ByteBuffer b = ByteBuffer.allocate(STATUS_BLOCK_BYTES).order(ByteOrder.LITTLE_ENDIAN);
        for (String part : mac.split(":")) {
            b.put((byte) Integer.parseInt(part, 16));
        }
        b.putShort((short) 1).putShort((short) 0).putShort((short) 0).putShort((short) 1);  // hardware 1.0.0, app 1
        b.putShort((short) 2).putShort((short) 3).putShort((short) 0).putShort((short) 1);  // firmware 2.3.0, app 1
        b.putInt(connections).putInt(trips).putInt(startOfLastTrip);
        return b.array();
    }

    private synchronized byte[] tripLog() {
        return log.toByteArray();
    }

    /**
     * One connection, from the tag's side: it sees what the phone writes and reads before the
     * phone's callback does.
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback phone;
        final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final byte[] challenge = new byte[16];
        final int connectionNonce = random.nextInt();
        final int[] counters = new int[2];  // packets from the phone: command characteristic, others
        volatile byte[] key;  // the session key the phone proved
        ScheduledFuture<?> motion;
        long clockSeconds;  // the time the phone set
        byte[] phoneId;  // the device id the phone set
        volatile boolean logEnd;  // the phone read the trip log to its end

        Link(BluetoothGatt gatt, BluetoothGattCallback phone) {
            this.gatt = gatt;
            this.phone = phone;
            random.nextBytes(challenge);
            for (UUID uuid : new UUID[] {COMMAND, STREAM, LOG, AUTH}) {
                service.addCharacteristic(new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
            }
            service.getCharacteristic(AUTH).setValue(authState());
        }

        byte[] authState() {
            byte[] state = new byte[17];
            state[0] = (byte) (AUTH_REQUIRED | (key != null ? AUTH_AUTHORIZED : 0));
            System.arraycopy(challenge, 0, state, 1, 16);
            return state;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (TagDevice.this) {
                    if (link == this) {
                        link = null;
                    }
                    if (motion != null) {
                        motion.cancel(false);
                    }
                }
            }
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (AUTH.equals(c.getUuid())) {
                c.setValue(authState());
            }
            phone.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            boolean ok;
            synchronized (this) {
                ok = link == this && written(c.getUuid(), c.getValue());
            }
            phone.onCharacteristicWrite(g, c, ok ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE);
        }

        /** What the tag does with a write; false refuses it. */
        private boolean written(UUID uuid, byte[] value) {
            if (AUTH.equals(uuid)) {
                return authWritten(value);
            }
            if (key == null) {
                return false;  // nothing but authentication before a key is proved
            }
            byte[] p = decrypt(uuid, value);
            if (!COMMAND.equals(uuid)) {
                return true;
            }
            int command = p[0] & 0xFF;
            if (command != LOCATION && !signed(p)) {
                return false;
            }
            ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
            if (command == READ_LOG) {
                send(p[1], b.getLong(2), b.getShort(10) & 0xFFFF, b.getShort(12));
            } else if (command == SET_TIME && b.getInt(1) == connectionNonce) {
                clockSeconds = b.getInt(5) & 0xFFFFFFFFL;
            } else if (command == DEVICE_ID) {
                phoneId = Arrays.copyOfRange(p, 1, 16);
            }
            return true;
        }

        /**
         * The server's key number installs the key the tag derives from it; the phone's CMAC of
         * the challenge proves one of the installed keys, or proves none.
         */
        private boolean authWritten(byte[] value) {
            if (value.length >= 5 && value[0] == INSTALL_KEY) {
                synchronized (TagDevice.this) {
                    keys.add(0, deriveKey(Arrays.copyOfRange(value, 1, 5)));
                    if (keys.size() > 2) {
                        keys.remove(2);
                    }
                }
                return true;
            }
            if (value.length >= 17 && value[0] == AUTHENTICATE) {
                byte[] proof = Arrays.copyOfRange(value, 1, 17);
                byte[] proved = null;
                synchronized (TagDevice.this) {
                    for (byte[] k : keys) {
                        if (proved == null && Arrays.equals(proof, cmac(k, challenge))) {
                            proved = k;
                        }
                    }
                }
                synchronized (TagDevice.this) {
                    if (proved != null && key == null && radio != null) {
                        key = proved;
                        motion = radio.scheduleAtFixedRate(this::motion, MOTION_INTERVAL_MS, MOTION_INTERVAL_MS, TimeUnit.MILLISECONDS);
                    }
                }
                return true;
            }
            return false;
        }

        /** The session key for a key number: HMAC-SHA256 of the number and the challenge under the secret. */
        private byte[] deriveKey(byte[] number) {
            try {
                Mac hmac = Mac.getInstance("HmacSHA256");
                hmac.init(new SecretKeySpec(secret, "HmacSHA256"));
                hmac.update(number);
                return Arrays.copyOf(hmac.doFinal(challenge), 16);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        /** A signed command carries the first 4 bytes of the CMAC of its 16 bytes, the challenge's first 4 and the MAC. */
        private boolean signed(byte[] p) {
            byte[] m = new byte[26];
            System.arraycopy(p, 0, m, 0, 16);
            System.arraycopy(challenge, 0, m, 16, 4);
            String[] parts = mac.split(":");
            for (int i = 0; i < 6; i++) {
                m[20 + i] = (byte) Integer.parseInt(parts[i], 16);
            }
            return Arrays.equals(Arrays.copyOf(cmac(key, m), 4), Arrays.copyOfRange(p, 16, 20));
        }

        /** A packet from the phone: XOR with AES of (challenge ^ characteristic UUID ^ packet counter). */
        private byte[] decrypt(UUID uuid, byte[] data) {
            int index = COMMAND.equals(uuid) ? 0 : 1;
            byte[] base = uuidBytes(uuid);
            for (int i = 0; i < 16; i++) {
                base[i] ^= challenge[i];
            }
            byte[] p = Arrays.copyOf(data, PACKET_BYTES);
            for (int half = 0; half < 2; half++) {
                byte[] count = base.clone();
                int n = counters[index] + half;
                for (int i = 0; i < 4; i++) {
                    count[i] ^= (byte) (n >> (8 * i));
                }
                byte[] stream = aes(key, count);
                for (int i = 0; i < (half == 0 ? 16 : 4); i++) {
                    p[16 * half + i] ^= stream[i];
                }
            }
            counters[index] += 2;
            return p;
        }

        /** A packet to the phone, 20 bytes: two chained AES blocks, each XORed with the challenge. */
        private byte[] encrypt(byte[] packet) {
            byte[] x = aes(key, xor(Arrays.copyOf(packet, 16), challenge));
            byte[] a = new byte[16];
            System.arraycopy(x, 4, a, 0, 12);
            System.arraycopy(packet, 16, a, 12, 4);
            byte[] out = new byte[PACKET_BYTES];
            System.arraycopy(x, 0, out, 0, 4);
            System.arraycopy(aes(key, xor(a, challenge)), 0, out, 4, 16);
            return out;
        }

        /**
         * Answers a read-log command on the log characteristic: a header (sequence -1, stream,
         * offset, chunk size, the command's nonce, bytes left after the chunk, start-of-log), the
         * data 18 bytes a packet, then the CRC-32 of all that with the connection nonce and a CMAC.
         */
        private void send(byte stream, long offset, int length, short nonce) {
            byte[] all = stream == OBJECT_USAGE_COUNTS ? statusBlock() : stream == STREAM_TRIP_LOG ? tripLog() : new byte[0];
            int from = (int) Math.min(Math.max(offset, 0), all.length);
            int to = Math.min(all.length, from + length);
            logEnd |= stream == STREAM_TRIP_LOG && from == all.length;
            byte[] chunk = Arrays.copyOfRange(all, from, to);
            List<byte[]> packets = new ArrayList<>();
            CRC32 crc = new CRC32();
            ByteBuffer header = ByteBuffer.allocate(PACKET_BYTES).order(ByteOrder.LITTLE_ENDIAN);
            header.putShort((short) -1).put(stream).putLong(from).putShort((short) chunk.length).putShort(nonce)
                    .putInt(all.length - to).put((byte) (from == 0 ? 1 : 0));
            packets.add(header.array());
            crc.update(header.array());
            short seq = 0;
            for (int i = 0; i < chunk.length; i += PACKET_BYTES - 2, seq++) {
                int n = Math.min(PACKET_BYTES - 2, chunk.length - i);
                ByteBuffer data = ByteBuffer.allocate(PACKET_BYTES).order(ByteOrder.LITTLE_ENDIAN);
                data.putShort(seq).put(chunk, i, n);
                packets.add(data.array());
                crc.update(data.array(), 0, 2 + n);
            }
            ByteBuffer end = ByteBuffer.allocate(PACKET_BYTES).order(ByteOrder.LITTLE_ENDIAN);
            end.putShort(seq).putInt((int) crc.getValue()).putInt(connectionNonce).put(Arrays.copyOf(cmac(key, chunk), 10));
            packets.add(end.array());
            radio.execute(() -> {
                for (byte[] packet : packets) {
                    notifyPhone(LOG, packet);
                }
            });
        }

        private void motion() {
            if (link != this) {
                return;
            }
            ByteBuffer b = ByteBuffer.allocate(PACKET_BYTES).order(ByteOrder.LITTLE_ENDIAN);
            b.put((byte) 1).putInt((int) (System.currentTimeMillis() / 1000)).put((byte) 0).put((byte) 0).put((byte) 64);
            notifyPhone(STREAM, b.array());
        }

        private void notifyPhone(UUID uuid, byte[] packet) {
            if (link != this) {
                return;
            }
            BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
            synchronized (c) {
                c.setValue(encrypt(packet));
                phone.onCharacteristicChanged(gatt, c);
            }
        }
    }

    /** The UUID's 16 bytes, least significant first, as the tag's firmware holds them. */
    private static byte[] uuidBytes(UUID uuid) {
        byte[] b = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
        for (int i = 0; i < 8; i++) {
            byte t = b[i];
            b[i] = b[15 - i];
            b[15 - i] = t;
        }
        return b;
    }

    private static byte[] xor(byte[] a, byte[] b) {
        for (int i = 0; i < a.length; i++) {
            a[i] ^= b[i];
        }
        return a;
    }

    private static byte[] aes(byte[] key, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES-CMAC (RFC 4493). */
    static byte[] cmac(byte[] key, byte[] message) {
        byte[] k1 = subkey(aes(key, new byte[16]));
        byte[] k2 = subkey(k1);
        int blocks = Math.max(1, (message.length + 15) / 16);
        boolean whole = message.length > 0 && message.length % 16 == 0;
        byte[] x = new byte[16];
        for (int i = 0; i < blocks; i++) {
            byte[] block = new byte[16];
            int n = Math.min(16, message.length - 16 * i);
            System.arraycopy(message, 16 * i, block, 0, n);
            if (i == blocks - 1) {
                if (!whole) {
                    block[n] = (byte) 0x80;
                }
                xor(block, whole ? k1 : k2);
            }
            x = aes(key, xor(block, x));
        }
        return x;
    }

    private static byte[] subkey(byte[] l) {
        byte[] k = new byte[16];
        for (int i = 0; i < 16; i++) {
            k[i] = (byte) ((l[i] << 1) | (i < 15 ? (l[i + 1] & 0xFF) >>> 7 : 0));
        }
        if ((l[0] & 0x80) != 0) {
            k[15] ^= (byte) 0x87;
        }
        return k;
    }
}
