/*
 * Runs a periodic scan loop on a background thread using the older BluetoothAdapter LE scan API.
 * onCreate starts the thread. Each pass rereads configuration, stillness and tag connection state
 * and decides whether to keep going. It then scans for up to 10 seconds with handlers for SVR and
 * tag devices and waits 20 seconds. When the loop finds no scan is needed it ends and calls
 * stopSelf, so a later startService creates the service and a new loop.
 */
package com.talvario.drivewell.service.btscan;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.TagConstants;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.stillness.StillnessDetector;
import com.talvario.drivewell.service.svr.SvrTagHandler;
import com.talvario.drivewell.service.tag.TagController;

import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth scan service using the classic LE scan API.
 * <p/>
 * Runs a thread that repeatedly scans for SVR and tag devices while they are needed.
 */
public class BtScan4Service extends Service {
    private static final String LTAG = "BtScan4Service";

    public BtScan4Service() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One loop thread per onCreate; repeated startService calls on a running service do not
        // create another, because onCreate runs only when the service is created.
        Thread t = new Thread(new ScanLoopRunnable());
        t.start();
        CLog.i(LTAG, "created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Sticky, so if the system kills the process the service may be recreated, which runs
        // onCreate and starts a fresh loop.
        return Service.START_STICKY;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }

    /**
     * Runs in loop while the tags are needed and scanning illuminating/discovering tags
     */
    private class ScanLoopRunnable implements Runnable {
        public void run() {
            Thread.currentThread().setName("Bt4ScanService");
            int counter = 0;
            while (true) {
                // A normal pass lasts about 30 seconds (10 s scanning plus 20 s pause), so this
                // logs roughly every three minutes.
                if (counter % 6 == 0) {  // reduce logging
                    CLog.i(LTAG, "ScanLoopRunnable " + counter);
                }
                counter++;

                BtScan4Service service = BtScan4Service.this;
                AppConfiguration config = AppConfiguration.getConfiguration(service);
                boolean isAuthenticated = config.isAuthenticated();
                boolean svrEnabled = isAuthenticated && config.isSvrEnabled();
                boolean tagsEnabled = isAuthenticated && config.getActiveDriveDetector() == DriveDetectorType.TAG;
                boolean isStill = StillnessDetector.get(service).isStill();
                // Stops when not authenticated, when neither SVR nor tags is enabled, when the
                // phone is still and tags are off, or when SVR is off and tags are either off or
                // already connected. For example, SVR on, tags off and still breaks; tags on, not
                // connected and still keeps scanning.
                if (!isAuthenticated || (!svrEnabled && !tagsEnabled) || (isStill && !tagsEnabled) || ((!tagsEnabled || TagController.isConnected()) && !svrEnabled)) {
                    break;
                }
                // Tag devices are scanned for only while no tag is connected; SVR follows its
                // setting alone.
                scan(BtScan4Service.this, tagsEnabled && !TagController.isConnected(), svrEnabled);
                try {
                    Thread.sleep(20000);  // 20 seconds of quiet
                } catch (InterruptedException e) {
                    CLog.w(LTAG, "interrupted (off)");
                }
            }
            CLog.i(LTAG, "ScanLoopRunnable: stopping");
            BtScan4Service.this.stopSelf();
        }
    }

    private void scan(Context context, boolean withTag, boolean withSvr) {
        BluetoothAdapter adapter = TagConstants.getAdapter(context);
        if (adapter == null) {
            CLog.w(LTAG, "Cannot access Bt adapter");
            return;
        }
        if (!TagConstants.hasScanPermissions(context)) {
            CLog.w(LTAG, "Missing permissions");
            return;
        }
        List<BtScanTagHandler> handlers = new ArrayList<>();
        if (withSvr) {
            byte[] svrUuid = TagConstants.SVR_UUID;
            List<byte[]> uuids = new ArrayList<>();
            uuids.add(svrUuid);
            BtScanTagHandler svrHandler = new BtScanTagHandler("svr", SvrTagHandler.getInstance(this), uuids);
            handlers.add(svrHandler);
        }

        if (withTag) {
            List<byte[]> uuids = TagController.getScanUuids(context, LTAG);
            BtScanTagHandler tagHandler = new BtScanTagHandler("tag", TagController.getInstance(this), uuids);
            handlers.add(tagHandler);
        }

        BtLeCallback callback = new BtLeCallback(handlers);
        try {
            adapter.startLeScan(callback);
            try {
                // actually scan for something
                Thread.sleep(10000L);  // 10 seconds
            } catch (InterruptedException e) {
                CLog.w(LTAG, "interrupted (on)");
            }
            adapter.stopLeScan(callback);
        } catch (NullPointerException e) {
            CLog.w(LTAG, "Null adapter in Bt4Scan: " + e.getMessage());
        } catch (SecurityException e) {
            CLog.w(LTAG, "Security error in Bt4Scan: " + e.getMessage());
        }
        // Reached after the stop or after a caught exception, but not after the early returns
        // above.
        callback.onScanStopped();
    }
}
