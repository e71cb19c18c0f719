package com.talvario.drivewell.api;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.Arrays;

/**
 * Bluetooth LE facts about the vehicle tags. A tag advertises iBeacon-style manufacturer data
 * (company 0x4C): 0x02 0x15, then a 16-byte UUID. The generic UUID ends in two zero bytes; a
 * company's tags put the company id (big-endian) there instead.
 */
public final class TagConstants {

    public static final byte[] DRIVEWELL_GENERIC_UUID = {
            (byte) 0x6d, (byte) 0x3e, (byte) 0x1a, (byte) 0x90, (byte) 0x52, (byte) 0x7c, (byte) 0x4b, (byte) 0x0e,
            (byte) 0x9a, (byte) 0x41, (byte) 0xd2, (byte) 0x83, (byte) 0x5f, (byte) 0x07, (byte) 0x00, (byte) 0x00};
    public static final byte[] DI_UUID = {
            (byte) 0x6d, (byte) 0x3e, (byte) 0x1a, (byte) 0x90, (byte) 0x52, (byte) 0x7c, (byte) 0x4b, (byte) 0x0e,
            (byte) 0x9a, (byte) 0x41, (byte) 0xd2, (byte) 0x83, (byte) 0x5f, (byte) 0x08, (byte) 0x00, (byte) 0x00};
    public static final byte[] SVR_UUID = {
            (byte) 0x6d, (byte) 0x3e, (byte) 0x1a, (byte) 0x90, (byte) 0x52, (byte) 0x7c, (byte) 0x4b, (byte) 0x0e,
            (byte) 0x9a, (byte) 0x41, (byte) 0xd2, (byte) 0x83, (byte) 0x5f, (byte) 0x09, (byte) 0x00, (byte) 0x00};

    // apps built for this insurer carry this package name prefix
    private static final String DI_PACKAGE_PREFIX = "com.talvario.di";

    private static final int AD_TYPE_MANUFACTURER_DATA = 0xFF;

    private TagConstants() {
    }

    public static boolean deviceSupportsBTLE() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean useBt5Apis() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean hasScanPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static BluetoothAdapter getAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * True when Bluetooth is on and the app may scan.
     */
    public static boolean canBtScan(Context context) {
        BluetoothAdapter adapter = getAdapter(context);
        return deviceSupportsBTLE() && adapter != null && adapter.isEnabled() && hasScanPermissions(context);
    }

    public static boolean isDiscoveryInsureApp(Context context) {
        return context.getPackageName().startsWith(DI_PACKAGE_PREFIX);
    }

    public static byte[] getCompanyUuid(short companyId) {
        byte[] uuid = Arrays.copyOf(DRIVEWELL_GENERIC_UUID, 16);
        uuid[14] = (byte) (companyId >> 8);
        uuid[15] = (byte) companyId;
        return uuid;
    }

    /**
     * The manufacturer data (after the company id) that a tag with this UUID advertises; a scan
     * filter matches it as a prefix.
     */
    public static byte[] getManufactureData(byte[] uuid) {
        byte[] data = new byte[2 + uuid.length];
        data[0] = 0x02;
        data[1] = 0x15;
        System.arraycopy(uuid, 0, data, 2, uuid.length);
        return data;
    }

    /**
     * The company id of a tag advertising a company UUID; 0 for the generic UUID, other UUIDs or
     * a record without iBeacon data.
     */
    public static short getCompanyId(byte[] scanRecord) {
        int i = 0;
        while (scanRecord != null && i < scanRecord.length) {
            int len = scanRecord[i] & 0xFF;
            if (len == 0 || i + len >= scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            // type, 0x4C 0x00, 0x02 0x15, 16-byte UUID
            if (type == AD_TYPE_MANUFACTURER_DATA && len >= 21
                    && scanRecord[i + 2] == 0x4C && scanRecord[i + 3] == 0x00
                    && scanRecord[i + 4] == 0x02 && scanRecord[i + 5] == 0x15) {
                int u = i + 6;
                for (int k = 0; k < 14; k++) {
                    if (scanRecord[u + k] != DRIVEWELL_GENERIC_UUID[k]) {
                        return 0;
                    }
                }
                return (short) (((scanRecord[u + 14] & 0xFF) << 8) | (scanRecord[u + 15] & 0xFF));
            }
            i += len + 1;
        }
        return 0;
    }
}
