/*
 * Keeps one process-wide broadcast receiver that turns system events into calls that mark the
 * device as not still, trigger anomaly checks, refresh Bluetooth scanning, nudge background trip
 * detection and report fraud tuples. The events are Bluetooth adapter and audio-device connection
 * changes, location provider changes, power and unlock events, connectivity changes and power save
 * mode changes. getInstance creates the singleton. start registers the receiver with an action set
 * that depends on the current configuration and stillness. stop unregisters it and drops the
 * singleton. The receiver's power save handling and register both update the stored power save
 * reading.
 */
package com.talvario.drivewell.service.anomaly;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.common.BatteryReader;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.ConnectionManager;
import com.talvario.drivewell.service.FraudReporter;
import com.talvario.drivewell.service.ServiceNotificationManager;
import com.talvario.drivewell.service.bgtripdetector.BgTripReceiver;
import com.talvario.drivewell.service.bgtripdetector.BgTripUtils;
import com.talvario.drivewell.service.btscan.BtConnectionHandler;
import com.talvario.drivewell.service.btscan.BtScanManager;
import com.talvario.drivewell.service.stillness.StillnessDetector;
import com.talvario.drivewell.service.tuple.BatteryTuple;
import com.talvario.drivewell.service.tuple.FraudTuple;

public class AnomalyMonitor {
    private static final String TAG = "AnomalyListener";
    /**
     * Set by getInstance and cleared by stop; start on an instance that is no longer this value
     * does nothing.
     */
    private static AnomalyMonitor instance;
    private final Context context;
    /**
     * True between a registerReceiver call and the matching unregisterReceiver, so neither
     * register nor unregister removes a receiver that is not registered.
     */
    private boolean registered = false;
    /**
     * Filter from the last actual registration; register compares its action count with a newly
     * built one to decide whether to register again.
     */
    private IntentFilter filter = null;
    /**
     * Last power save reading, null until the first successful read, which lets
     * updatePowerSaveMode tell a first reading from a real change.
     */
    private Boolean powerSaveMode = null;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // CmtService.init runs for every broadcast before the action is examined.
            CmtService.init(context, TAG, intent);

            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                // Only the settled off and on states are handled; the turning-on and turning-off
                // states, and a missing extra read as -1, are ignored.
                if (btState == BluetoothAdapter.STATE_OFF || btState == BluetoothAdapter.STATE_ON) {
                    CLog.i(TAG, "BTLE switched " + (btState == BluetoothAdapter.STATE_OFF ? "off" : "on"));
                    AnomalyChecker.checkNow(context, "bt");
                    StillnessDetector.setDeviceNotStill(context, null, "bt");
                    BtScanManager.getInstance(context).update();
                }
            } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                CLog.i(TAG, "Location providers changed");
                AnomalyChecker.checkNow(context, "location");
                BtScanManager.getInstance(context).update();
                StillnessDetector.setDeviceNotStill(AnomalyMonitor.this.context,null, "location");

                BgTripReceiver.bootstrap(TAG, context);
            }else if( Intent.ACTION_POWER_CONNECTED.equals(action)
                    || Intent.ACTION_POWER_DISCONNECTED.equals(action)) {

                StillnessDetector.setDeviceNotStill(AnomalyMonitor.this.context, null, "power");
                BgTripReceiver.poke(TAG, context);
            }else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                StillnessDetector.setDeviceNotStill(AnomalyMonitor.this.context, null, "user_present");
                FraudReporter.report(new FraudTuple(FraudTuple.FraudEvent.USER_PRESENT));
            } else if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(action)) {
                AnomalyChecker.checkNow(context, "power save mode");
                BatteryTuple tuple = BatteryReader.read(context);
                CLog.i(TAG, "Received PowerManager.ACTION_POWER_SAVE_MODE_CHANGED tuple=" + tuple);
                FraudReporter.report(tuple);
                updatePowerSaveMode();
            }else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
                // a missing wifi BSSID means wifi was lost
                String bssid = ConnectionManager.get(context).getWiFiBssid();
                if (bssid == null) {
                    CLog.i(TAG, "CONNECTIVITY_ACTION: lost wifi");
                    StillnessDetector.setDeviceNotStill(AnomalyMonitor.this.context, null, "network");

                    BgTripReceiver.poke(TAG, context);
                }
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action) ||
                    BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // Every headset or A2DP broadcast marks the device as not still before the state
                // is checked, so connecting and disconnecting states also mark it.
                StillnessDetector.setDeviceNotStill(AnomalyMonitor.this.context,null, "bt_auto");
                try {

                    int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                    // The BluetoothHeadset state constants come from BluetoothProfile, so one
                    // check serves both headset and A2DP broadcasts; only fully connected and
                    // fully disconnected states reach BtConnectionHandler.
                    if (state == BluetoothHeadset.STATE_CONNECTED ||
                            state == BluetoothHeadset.STATE_DISCONNECTED) {
                        BluetoothDevice device = intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null) {
                            BtConnectionHandler.getInstance(AnomalyMonitor.this.context).handleConnectionState(state, device);
                        } else {
                            CLog.w(TAG, "Bluetooth_ACTION_CONNECTION_STATE_CHANGED null device state=" + state);
                        }
                    }
                }catch (Exception e){
                    // Any exception here, such as one from an intent without extras, is logged and
                    // kept inside onReceive.
                    CLog.e(TAG, "Bluetooth_ACTION_CONNECTION_STATE_CHANGED", e);
                }
            }
        }
    };

    private AnomalyMonitor(Context ctx){
        // Holding the application context lets the singleton outlive whatever component first
        // asked for it and keeps registerReceiver and unregisterReceiver on the same context.
        context = ctx.getApplicationContext();
    }

    public static synchronized AnomalyMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new AnomalyMonitor(context);
        }
        return instance;
    }

    public synchronized void start() {
        // Only the current instance registers. One that stop has already cleared stays off, so no
        // receiver is left registered that a later stop cannot reach.
        if (instance == this) {
            register();
        }
    }

    public synchronized void stop() {
        // It unregisters whichever instance is current, not necessarily this one, then clears the
        // singleton so the next getInstance builds a fresh one with no registration state.
        if (instance != null) {
            instance.unregister();
        }
        instance = null;
    }

    private void register() {
        Configuration config = AppConfiguration.getConfiguration(context);
        // The action set is rebuilt on each call. With the TAG drive detector inactive, Lollipop
        // and later give 5 actions: location, connectivity, power save, headset and A2DP. An
        // active TAG detector adds Bluetooth state for 6, and a still device then adds power
        // connected, power disconnected and user present for 9.
        IntentFilter filter = new IntentFilter();
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        if(config.isDriveDetectionActive()
                && ((config.getActiveDriveDetector() == DriveDetectorType.TAG))) {
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

            // Power and unlock broadcasts are only registered while the device is still, and their
            // handlers are what mark it as not still.
            if (StillnessDetector.get(context).isStill()) {
                filter.addAction(Intent.ACTION_POWER_CONNECTED);
                filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
                filter.addAction(Intent.ACTION_USER_PRESENT);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            // The current mode is read at registration so a baseline exists before the first
            // broadcast; this runs even when the method then returns without registering again.
            updatePowerSaveMode();
        }

        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);

        // re-register only when the number of actions changed
        if (this.filter!= null && filter.countActions() == this.filter.countActions()) {
            // For example, a still device with the TAG detector active has 9 actions; once it is
            // no longer still, a new call builds 6 and registers again, while two sets of equal
            // size leave the current registration in place.
            return;
        }

        this.filter = filter;
        if (registered){
            // The receiver is removed first so it is never registered twice with different
            // filters.
            context.unregisterReceiver(receiver);
        }

        context.registerReceiver(receiver, filter);
        registered = true;
    }

    private void unregister() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    private void updatePowerSaveMode() {
        Boolean psMode = BgTripUtils.isPowerSaveMode2(context);
        if (psMode == null) {
            CLog.e(TAG, "Power Save Mode unavailable");
        } else if ((powerSaveMode == null || powerSaveMode != psMode)) {
            if (psMode) {
                CLog.i(TAG, "Power Save Mode Activated");
                FraudReporter.report(new FraudTuple(FraudTuple.FraudEvent.POWER_SAVE_MODE_ON));
                ServiceNotificationManager.getInstance(context).displayNotification(ServiceNotificationType.POWER_SAVE_MODE, -1);
            } else {
                if (powerSaveMode != null) {
                    CLog.i(TAG, "Power Save Mode Deactivated");
                    FraudReporter.report(new FraudTuple(FraudTuple.FraudEvent.POWER_SAVE_MODE_OFF));
                }
                ServiceNotificationManager.getInstance(context).cancelNotification(ServiceNotificationType.POWER_SAVE_MODE);
            }
        }
        // A null reading is stored too, so the reading after an unavailable one is handled like a
        // first reading.
        powerSaveMode = psMode;
    }
}
