/*
 * Registers and removes Bluetooth LE scans that filter on manufacturer data, with subclasses
 * supplying the byte arrays to match. start and stop each check permissions and fetch the system
 * LE scanner on the calling thread. They then post the actual startScan or stopScan calls to the
 * main looper and report the outcome through a RegistrationCallback. On API 26 and later, except
 * for LINK scans, each start registers a broadcast PendingIntent scan aimed at BtScan8Receiver
 * alongside the callback scan, and stop removes both; the PendingIntent is rebuilt the same way
 * each time so both calls refer to one registration.
 */
package com.talvario.drivewell.service.btscan;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.talvario.drivewell.api.TagConstants;
import com.talvario.drivewell.service.CLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles scanning of BT LE devices and callback when matching manufacturer data is found.
 * Subclasses supply the manufacturer data to filter on. On API 26+ a broadcast PendingIntent
 * scan is registered as well.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
// only valid on API 21+
public abstract class BtLeScanner {
    private final String LTAG = "BtScan5Scanner";
    final Context context;
    final BtScanType scanType;

    private final ScanSettings scanSettings;
    // Company identifier used for the manufacturer data filters
    private final int manufacturerId;
    private final ScanCallback callback;

    /**
     * Construct a scanner.
     *
     * @param context  the context of the calling process
     * @param scanType the return type of the scan for the registration
     * @param callback the scan callback
     */
    BtLeScanner(Context context, BtScanType scanType, ScanCallback callback) {
        // The application context is kept so the scanner, and the PendingIntent built from it,
        // does not hold on to a short-lived caller such as an Activity.
        this.context = context.getApplicationContext();
        this.scanType = scanType;
        // Low-power mode is fixed here and shared by both the PendingIntent scan and the callback
        // scan.
        this.scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
        this.manufacturerId = 0x4C;
        this.callback = callback;
    }

    /**
     * Builds one filter per entry from getManufacturerDataList, all with the same company
     * identifier, so a device matches when its advertisement matches any entry. Failures found
     * before the post are reported synchronously on the calling thread, later ones on the main
     * thread.
     */
    public void start(@NonNull final RegistrationCallback registration) {
        List<ScanFilter> deviceFilters = new ArrayList<>();
        for (byte[] manufacturerData : getManufacturerDataList()) {
            ScanFilter scanFilter = new ScanFilter.Builder()
                    .setManufacturerData(manufacturerId, manufacturerData).build();
            deviceFilters.add(scanFilter);
        }
        if (!TagConstants.hasScanPermissions(context)) {
            registration.onFailure(new Exception("Cannot unregister: missing permission"));
            return;
        }

        // getBluetoothAdapter
        final BluetoothLeScanner scanner = getScanner(context);
        if (scanner == null) {
            registration.onFailure(new Exception("Cannot unregister: no scanner"));
            return;
        }

        final List<ScanFilter> filters = deviceFilters;
        final BtLeScanner self = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Locks on this scanner, the same lock stop uses, so a posted start and a posted
                // stop for one scanner never interleave their scanner calls.
                synchronized (self) {
                    try {
                        // On API 26 and later, both a PendingIntent scan (delivered through
                        // BtScan8Receiver) and a callback scan are registered. stop must remove
                        // both. A linking scan, which only runs while its screen shows, has no
                        // PendingIntent.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && scanType != BtScanType.LINK) {
                            // Registered first: if this throws, the callback scan below is not
                            // started and the registration is reported as failed.
                            scanner.startScan(filters, scanSettings, getCallbackIntent());
                        }
                        scanner.startScan(filters, scanSettings, callback);
                        // Success is reported only after every scan for this type has been
                        // started.
                        registration.onSuccess();
                    } catch (IllegalStateException ise) {
                        CLog.w(LTAG, "Bluetooth is not turned on");
                        registration.onFailure(ise);
                    } catch (Exception exp) {
                        registration.onFailure(exp);
                    }
                }
            }
        });


    }

    public void stop(@NonNull final RegistrationCallback registration) {
        if (!TagConstants.hasScanPermissions(context)) {
            registration.onFailure(new Exception("Cannot unregister: missing permission"));
            return;
        }

        // getBluetoothAdapter
        final BluetoothLeScanner scanner = getScanner(context);
        if (scanner == null) {
            registration.onFailure(new Exception("Cannot unregister: no scanner"));
            return;
        }

        final BtLeScanner self = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (self) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && scanType != BtScanType.LINK) {
                            scanner.stopScan(getCallbackIntent());
                        }
                        scanner.stopScan(callback);
                        registration.onSuccess();
                    } catch (IllegalStateException exception) {
                        CLog.w(LTAG, "Bluetooth is not turned on");
                        registration.onFailure(exception);
                    } catch (Exception exception) {
                        CLog.e(LTAG, "unregister", exception);
                        registration.onFailure(exception);
                    }
                }
            }
        });


    }

    /**
     * Returns null both when there is no adapter or it is switched off, which is not logged, and
     * when the adapter yields no LE scanner, which is logged as an error.
     */
    private BluetoothLeScanner getScanner(Context context) {
        BluetoothAdapter adapter = TagConstants.getAdapter(context);
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        } else {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                CLog.e(LTAG, "Failed to getBluetoothLeScanner");
                return null;
            } else {
                return scanner;
            }
        }
    }

    /**
     * Get the manufacturer advertisement data to scan for.
     */
    abstract List<byte[]> getManufacturerDataList();

    private PendingIntent getCallbackIntent() {
        // SVR scans get the SVR action and every other type gets the tag action, which is how
        // BtScan8Receiver picks the registrar for a delivered result.
        Intent intent = new Intent(context, BtScan8Receiver.class)
                .setAction(scanType == BtScanType.SVR ? BtScan8Receiver.ACTION_SVR_CALLBACK : BtScan8Receiver.ACTION_TAG_CALLBACK);
        // Request code 0 with the same component and action resolves to the same PendingIntent on
        // each call, so the stopScan in stop matches the startScan in start; FLAG_UPDATE_CURRENT
        // keeps that PendingIntent and refreshes its extras.
        return PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
