/*
 * Receives the broadcasts that Android 8+ sends for PendingIntent scans registered by BtLeScanner
 * and forwards them to the matching registrar's BtScanCallback. The intent action picks the tag or
 * SVR registrar; any other action is logged and dropped.
 */
package com.talvario.drivewell.service.btscan;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.service.CLog;

import java.util.List;

@TargetApi(Build.VERSION_CODES.O)
public class BtScan8Receiver extends BroadcastReceiver {
    private static final String LTAG = "BtScan8Receiver";
    static final String ACTION_TAG_CALLBACK = "com.talvario.btscan.action.ACTION_TAG_CALLBACK";
    static final String ACTION_SVR_CALLBACK = "com.talvario.btscan.action.ACTION_SVR_CALLBACK";

    @Override
    public void onReceive(Context context, Intent intent) {
        BtScanRegistrar regKey;
        CmtService.init(context, "BtScan8Receiver", intent);

        String action = intent.getAction();
        if (ACTION_TAG_CALLBACK.equals(action)) {
            regKey = BtTagRegistrar.getInstance(context);
        } else if (ACTION_SVR_CALLBACK.equals(action)) {
            regKey = BtSvrRegistrar.getInstance(context);
        } else {
            CLog.e(LTAG, "onReceive unexpected " + action);
            return;
        }

        // A missing error extra reads as 0 and counts as no error; a positive code goes to
        // onScanFailed and any results in the intent are ignored.
        int error = intent.getIntExtra("android.bluetooth.le.extra.ERROR_CODE", 0);
        if (error > 0) {
            CLog.w(LTAG, "error code=" + error);
            regKey.getCallback().onScanFailed(error);
            return;
        }

        if (intent.hasExtra("android.bluetooth.le.extra.LIST_SCAN_RESULT")) {
            List<ScanResult> results = intent.getParcelableArrayListExtra("android.bluetooth.le.extra.LIST_SCAN_RESULT");
            int callbackType = intent.getIntExtra("android.bluetooth.le.extra.CALLBACK_TYPE", 0);
            if (results != null) {
                // unbox the batch puts into multiple callbacks
                for (ScanResult result : results) {
                    regKey.getCallback().onScanResult(callbackType, result);
                }
            }
        }
    }
}
