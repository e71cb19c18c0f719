/*
 * Turns Bluetooth tag sightings into location-tagged alerts that are queued for upload as one-shot
 * network jobs. onTagFound starts an alert for an address only when it is new or was last started
 * more than suppressPeriod ago. startSvr opens a location window of fused updates plus a wakeup
 * timeout alarm, both as broadcast PendingIntents to SvrReceiver carrying the address and sighting
 * time. endSvr reads those extras from a location or timeout intent, checks the last known fix and
 * passes it to scheduleUpload. scheduleUpload closes the window and queues SvrUploadJobService,
 * and lastTs makes later ends for the same sighting no-ops.
 */
package com.talvario.drivewell.service.svr;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.FirebaseJobSchedulerUtils;
import com.talvario.drivewell.service.ServiceNotificationManager;
import com.talvario.drivewell.service.tag.TagScanCallback;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SvrTagHandler implements TagScanCallback {
    /**
     * Shared instance, created lazily under getInstance's class lock.
     */
    private static SvrTagHandler instance;
    private final Context context;
    /**
     * Lowercased address to the Clock.now() time of the last sighting that started an alert, so
     * suppressed sightings don't extend the window; it only grows until clearTags empties it.
     */
    private final Map<String,Long> lastSeenByMac=new HashMap<>();
    /**
     * Sighting time of the most recently scheduled upload, starting at 0; endSvr and
     * scheduleUpload compare against it to drop repeated ends of that sighting.
     */
    private long lastTs=0;
    /**
     * Minimum gap in ms between started alerts for one address, defaulting to 900000 (15 minutes).
     */
    private final long suppressPeriod;
    /**
     * Both the expiration of the location request and the delay of the timeout alarm, defaulting
     * to 120000 ms (2 minutes).
     */
    private final long locationTimeout;

    private SvrTagHandler(Context context) {
        this.suppressPeriod=AppConfiguration.getPreferenceAsLong(Sp.get(context), 15*60*1000, "svr_suppress_period", "" +15*60*1000);
        this.locationTimeout=AppConfiguration.getPreferenceAsLong(Sp.get(context),2*60*1000,"svr_location_timeout",""+2*60*1000);
        // The application context is kept because this singleton outlives any caller's Activity or
        // Service.
        this.context=context.getApplicationContext();
    }

    /**
     * Only the first caller's context reads the preferences; later calls get the same instance
     * whatever context they pass.
     */
    public static synchronized SvrTagHandler getInstance(Context context) {
        if (instance==null) {
            instance = new SvrTagHandler(context);
        }
        return instance;
    }

    public void clearTags() {
        lastSeenByMac.clear();
    }

    @Override
    public boolean acceptsTag(BluetoothDevice device,byte[] scanRecord, int rssi) {
        return true;
    }

    @Override
    public void onTagFound(BluetoothDevice device, byte[] scanRecord) {
        // Lowercasing with Locale.US makes differently cased forms of one address a single key and
        // avoids locale-specific case rules.
        String mac=device.getAddress().toLowerCase(Locale.US);
        long ts= Clock.now();
        long lastSeen;
        if (lastSeenByMac.containsKey(mac)) {
            lastSeen=lastSeenByMac.get(mac);
            lastSeen=ts-lastSeen;
        } else {
            // An unseen address gets the largest gap so it always passes the suppress test. With
            // the default 900000, a sighting at 1000000 then 1500000 gives 500000 and is ignored,
            // while one at 2000000 gives 1000000 and starts a new alert.
            lastSeen=Long.MAX_VALUE;
        }
        if (lastSeen>suppressPeriod) {
            if (lastSeen==Long.MAX_VALUE) {
                CLog.i("SvrTagHandler","New tag " + mac);
            } else if (lastSeen>suppressPeriod) {
                CLog.i("SvrTagHandler","Existing tag " + mac + " but after period " + lastSeen + " > " + suppressPeriod);
            }
            lastSeenByMac.put(mac, ts);
            startSvr(ts, mac);
        }
    }

    /**
     * With location permission it opens a window that endSvr later closes; without it an upload
     * without location is scheduled at once. The alert notification is shown in both cases.
     */
    private void startSvr(long ts, String mac) {
        // request location updates and arm a timeout alarm that ends the SVR if no good fix arrives
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(LocationRequest.create()
                    .setPriority(100)
                    .setExpirationDuration(locationTimeout)
                    .setInterval(5000L),
                    buildPendingIntent("com.talvario.svr.action.ACTION_LOCATION", ts, mac));

            AlarmManager am=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pi=buildPendingIntent("com.talvario.svr.action.ACTION_TIMEOUT", ts, mac);
            // Clears any alarm already set for an equal intent, so only this one fires.
            am.cancel(pi);
            // From API 19 plain set may be deferred and batched, so setExact keeps the timeout at
            // locationTimeout.
            if (Build.VERSION.SDK_INT>=19) {
                // Elapsed-realtime time is unaffected by wall-clock changes, and the wakeup type
                // fires even while the device sleeps.
                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime()+locationTimeout,
                        pi);
            } else {
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime()+locationTimeout,
                        pi);
            }
        } else {
            CLog.w("SvrTagHandler","startNewSvr ts="+ts+" mac="+mac+": no location permission");
            scheduleUpload(ts, mac, null);
        }
        ServiceNotificationManager.getInstance(context).displayNotification(ServiceNotificationType.SVR_ALERT,0);
    }

    /**
     * The intent must carry the mac and ts extras that buildPendingIntent adds. The action decides
     * how strictly a fix is judged.
     */
    void endSvr(Intent intent) {
        Bundle extras=intent.getExtras();
        String mac=extras.getString("mac");
        long ts=extras.getLong("ts");
        String action=intent.getAction();
        boolean action_timeout="com.talvario.svr.action.ACTION_TIMEOUT".equals(action);
        // An already uploaded sighting is dropped before any location lookup; scheduleUpload
        // checks again because the lookup completes asynchronously.
        if (ts==lastTs) {
            CLog.i("SvrTagHandler","endSvr: dropping duplicate: action="+action+" ts=" + ts + " mac=" + mac);
            return;
        }
        // Permission is checked again since it may have been revoked after startSvr; without it
        // the upload goes out with no location.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.getFusedLocationProviderClient(context).getLastLocation()
                    .addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(@NonNull Task<Location> task) {
                            if (task.isSuccessful()) {
                                Location loc = task.getResult();
                                if (loc != null) {
                                    boolean acceptLocation=false;
                                    // A timeout must end the alert, so any fix is taken; a
                                    // location update is accepted only when good enough.
                                    if (action_timeout) {
                                        acceptLocation=true; // always take the location we're given on timeout
                                    } else {
                                        float acc = loc.getAccuracy();
                                        // Math.abs also counts fix times ahead of the device clock
                                        // as age.
                                        long locAge = Math.abs(loc.getTime() - System.currentTimeMillis());
                                        // make sure reading is reasonably accurate and fresh.
                                        if (acc < 50 && locAge < 2 * 60 * 1000) {
                                            acceptLocation=true;
                                        }
                                    }
                                    if (acceptLocation) {
                                        // Converted to the app's own Location type, which
                                        // scheduleUpload serialises with Gson.
                                        com.talvario.drivewell.service.tuple.Location tupleLocation=new com.talvario.drivewell.service.tuple.Location(loc);
                                        scheduleUpload(ts, mac, tupleLocation);
                                    }
                                } else {
                                    // On a location update with no fix nothing is sent, so the
                                    // window stays open for the next update or the timeout.
                                    if (action_timeout) {
                                        // always send something in this case
                                        scheduleUpload(ts, mac, null);
                                    }
                                }
                            } else {
                                if (action_timeout) {
                                    // always send something in this case
                                    scheduleUpload(ts, mac, null);
                                }
                            }
                        }
                    });
        } else {
            scheduleUpload(ts, mac, null);
        }
    }

    /**
     * Every path that ends an alert passes through here, so closing the window and the duplicate
     * guard live in one place.
     */
    private void scheduleUpload(long ts, String mac,
                                @Nullable com.talvario.drivewell.service.tuple.Location location) {
        if (ts==lastTs) {
            CLog.i("SvrTagHandler","endSvr: dropping duplicate: ts=" + ts + " mac=" + mac);
            return;
        }
        // Set before the job is built so any later location or timeout intent for this sighting is
        // dropped.
        lastTs=ts;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The PendingIntent is rebuilt with the same action, request code and target, which
            // matches the one registered in startSvr.
            LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(buildPendingIntent("com.talvario.svr.action.ACTION_LOCATION",ts,mac));
        }
        AlarmManager am=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Without this, the alarm would still fire after an early upload and reach endSvr, where
        // lastTs drops it.
        am.cancel(buildPendingIntent("com.talvario.svr.action.ACTION_TIMEOUT",ts,mac));

        FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(context);
        Bundle parms=new Bundle();
        parms.putString("mac",mac);
        parms.putLong("ts",ts);
        if (location!=null) {
            // Job extras hold only simple values, so the location travels as JSON that
            // SvrUploadJobService parses back with the same Gson and type.
            parms.putString("location",CmtService.getGson().toJson(location,new TypeToken<com.talvario.drivewell.service.tuple.Location>(){}.getType()));
        }
        CLog.i("SvrTagHandler","scheduling ts="+ts+" mac="+mac+" loc="+location);
        // The tag is unique per address and sighting, and replaceCurrent overwrites a
        // still-pending job with the same tag instead of adding another; the job runs once any
        // network is available and retries with exponential backoff.
        Job myJob = dispatcher.newJobBuilder()
                .setService(SvrUploadJobService.class)
                .setTag("SvrTagHandler"+"svr-"+mac+"-"+ts)
                .setRecurring(false)
                .setLifetime(1)
                .setTrigger(Trigger.NOW)
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(new int[]{Constraint.ON_ANY_NETWORK})
                .setExtras(parms)
                .build();
        // mustSchedule throws instead of returning a failure code when the job cannot be
        // scheduled.
        dispatcher.mustSchedule(myJob);
    }

    /**
     * Both actions share a request code but differ by action, so they stay distinct.
     * FLAG_CANCEL_CURRENT discards an equal earlier intent so the extras are always current.
     */
    private PendingIntent buildPendingIntent(String action, long ts, String mac) {
        // One request code per sighting, so that a second tag's intents don't replace the first's
        return PendingIntent.getBroadcast(context,
                (mac + ts).hashCode(),
                new Intent(context, SvrReceiver.class)
                        .setAction(action)
                        .putExtra("mac", mac)
                        .putExtra("ts", ts),
                PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
