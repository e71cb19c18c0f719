package com.talvario.drivewell.service.btscan;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.SystemClock;

import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.tag.TagScanCallback;

import java.util.List;

/**
 * Scan results of a registered LE scan (callback or BtScan8Receiver) go to a TagScanCallback: a
 * device it accepts is handed on at once. A failed scan is remembered so that BtScanRegistrar
 * registers again once the retry is due.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BtScanCallback extends ScanCallback {
    private static final String LTAG = "BtScanCallback";
    static final long RETRY_DELAY_MS = 60 * 1000;

    private final TagScanCallback handler;
    private long failureTime = -1; /* elapsed realtime of the last failure, -1 when none */

    BtScanCallback(TagScanCallback handler) {
        this.handler = handler;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        if (callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST || result == null || result.getDevice() == null) {
            return;
        }
        ScanRecord record = result.getScanRecord();
        byte[] bytes = record == null ? null : record.getBytes();
        if (bytes == null) {
            return;
        }
        if (handler.acceptsTag(result.getDevice(), bytes, result.getRssi())) {
            handler.onTagFound(result.getDevice(), bytes);
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult result : results) {
            onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    @Override
    public synchronized void onScanFailed(int errorCode) {
        CLog.w(LTAG, "onScanFailed " + errorCode + " " + handler);
        failureTime = SystemClock.elapsedRealtime();
    }

    synchronized boolean hasPreviousFailure() {
        return failureTime >= 0;
    }

    synchronized boolean isRetryDue() {
        return failureTime >= 0 && SystemClock.elapsedRealtime() - failureTime >= RETRY_DELAY_MS;
    }

    synchronized void clearFailure() {
        failureTime = -1;
    }
}
