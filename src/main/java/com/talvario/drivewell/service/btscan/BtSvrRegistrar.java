package com.talvario.drivewell.service.btscan;

import android.content.Context;

import com.talvario.drivewell.service.svr.SvrTagHandler;

/**
 * The registration of the scan for SVR alert tags. Results go to SvrTagHandler.
 */
public class BtSvrRegistrar extends BtScanRegistrar {
    private static BtSvrRegistrar instance;

    private BtSvrRegistrar(Context context, BtScanCallback callback) {
        super(context, callback, new BtSvrScanner(context, callback));
    }

    public static synchronized BtSvrRegistrar getInstance(Context context) {
        if (instance == null) {
            instance = new BtSvrRegistrar(context, new BtScanCallback(SvrTagHandler.getInstance(context)));
        }
        return instance;
    }

    @Override
    BtScanType getScanType() {
        return BtScanType.SVR;
    }
}
