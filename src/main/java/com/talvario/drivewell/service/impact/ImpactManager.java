/*
 * Collects data for one tag impact at a time and posts it to the app server as impact alerts.
 * Callers push start, location, tag-log, filter-engine and ping events onto a change queue. A
 * lazily started ImpactProcessor thread applies them one by one, under the manager lock, to the
 * current PendingImpact. Alerts built from that impact go onto a second queue, which a network
 * thread drains with retries. After its lifespan an impact stops sending updates. endIfDone ends
 * it once the alert queue is empty, or at three times the lifespan whatever remains; this
 * interrupts both threads and notifies listeners.
 */
package com.talvario.drivewell.service.impact;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.FilterEngineHolder;
import com.talvario.drivewell.service.appserver.AppServerRequest;
import com.talvario.drivewell.service.location.LocationManager2;
import com.talvario.drivewell.service.tag.TagInfo;
import com.talvario.drivewell.service.tuple.Location;
import com.talvario.drivewell.service.types.ImpactAlert;
import com.talvario.drivewell.service.types.Locations;
import com.talvario.drivewell.service.types.LogChunk;
import com.talvario.drivewell.service.types.TagImpactData;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class ImpactManager {

    private final Context context;
    private final SharedPreferences prefs;
    private final AppConfiguration config;

    // state
    private final LinkedBlockingQueue<ImpactStateChange> changeQueue = new LinkedBlockingQueue<>();
    /**
     * Unbounded; the network thread blocks on take until an alert arrives, and endIfDone clears
     * it.
     */
    private final LinkedBlockingQueue<ImpactAlert> alertQueue = new LinkedBlockingQueue<>();
    /**
     * Only one impact is tracked. startImpact replaces it and endIfDone clears it, and every read
     * or write happens inside synchronized methods.
     */
    private PendingImpact currentImpact;
    /**
     * Both are null until first needed and are recreated whenever the reference is null or the
     * thread's interrupt flag is set.
     */
    private Thread processorThread, networkThread; // worker threads

    private static ImpactManager sInstance;

    public static synchronized ImpactManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ImpactManager(context);
        }
        return sInstance;
    }

    private ImpactManager(Context context) {
        this.prefs = Sp.get(context);
        this.config = AppConfiguration.getConfiguration();
        this.context = context;
    }

    /** ends the impact if it is done, otherwise queues a ping

    @return true if impact manager is active
     */
    public boolean ping() {
        // endIfDone returns true only while an impact is still active, so a ping is queued only
        // then; with no impact, or one that just ended, nothing is queued.
        if (endIfDone()) {
            enqueue(ImpactStateChange.of(ImpactStateChange.Type.PING));
            return true;
        }
        return false;
    }

    void enqueue(ImpactStateChange change) {
        // The change is queued before the thread check, so a freshly started processor also picks
        // up changes queued before it existed.
        changeQueue.add(change);

        synchronized (this) {
            if (null == processorThread || processorThread.isInterrupted()) {
                CLog.i("ImpactManager", "Starting ImpactProcessor");
                processorThread = new Thread(new ImpactProcessor(), "ImpactProcessor");
                processorThread.start();
            }
        }
    }

    /**
     * starts a new impact unless impact alerts are disabled or it duplicates the current impact
     */
    public synchronized boolean startImpact(final TagInfo tagInfo, final TagImpactData data) {
        if (!prefs.getBoolean("enable_impact_alert", AppConfiguration.PREF_ENABLE_IMPACT_ALERT_DEFAULT)) {
            CLog.di("ImpactManager", "start", "Received impact alert but impact alerts disabled");
            return false;
        }

        // same tag and same impact count: not a new impact
        if (null != currentImpact && currentImpact.tag.id.equals(tagInfo.id) && currentImpact.getCount() == data.count) {
            CLog.di("ImpactManager", "start", "ignoring duplicate impact id=" + data.count);
            return false;
        }

        // Timestamps are taken here, on the caller's thread, not when the START change is
        // processed.
        currentImpact = new PendingImpact(tagInfo, data);

        enqueue(ImpactStateChange.of(ImpactStateChange.Type.START));
        return true;
    }

    /**
     * called when filter engine has derived impact data
     *
     * @param data json serialized data of type ImpactAlert
     */
    public void addFeImpactData(@NonNull String data) {
        // The JSON is stored as text and only deserialized when the next alert is built.
        enqueue(ImpactStateChange.of(ImpactStateChange.Type.FE_IMPACT_DATA).setText(data));
    }

    public void addTagLog(@NonNull LogChunk logChunk) {
        enqueue(ImpactStateChange.of(ImpactStateChange.Type.TAGLOG).setLogChunk(logChunk));
    }

    public void addLocation(@NonNull Location location) {
        enqueue(ImpactStateChange.of(ImpactStateChange.Type.LOCATION).setLocation(location));
    }

    // called by ImpactProcessor
    private synchronized void processChange(@NonNull ImpactStateChange change) {
        switch (change.type) {
            case START:
                handleStart(change);
                break;
            case LOCATION:
                // Locations and tag logs that arrive with no active impact are dropped.
                if (null != currentImpact) currentImpact.locations.add(change.getLocation());
                break;
            case TAGLOG:
                if (null != currentImpact) currentImpact.tagLogs.add(change.getLogChunk());
                break;
            case FE_IMPACT_DATA:
                if (null != currentImpact) {
                    // Filter-engine data sends an alert at once, bypassing the 15 s first-alert
                    // wait that pings respect.
                    currentImpact.feData = change.getText();
                    {
                        enqueueAlert(buildAlert());
                    }
                }
                break;
            case PING:
                long now = elapsedRealtime();
                if (null == currentImpact) {
                    CLog.w("ImpactManager", "Cannot ping: null impact");
                } else if (currentImpact.first && currentImpact.startMillis + 15000L > now) {
                    CLog.w("ImpactManager", "Cannot ping: first message not created yet");
                } else if (currentImpact.sendDeadline < now) {
                    // past the send deadline: no more updates
                } else {
                    // A ping sends whatever locations and logs have gathered since the previous
                    // alert.
                    enqueueAlert(buildAlert());
                }
                break;
        }
    }

    private long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * ends the impact when it is done and returns whether an impact is still active
     */
    public synchronized boolean endIfDone() {
        if (null == currentImpact) {
            return false;
        }

        boolean finished = false;
        long now = elapsedRealtime();
        // Example with lifespan 60000 and start 0: sendDeadline is 60000 and expiry 180000. At
        // 70000 with an empty queue the impact ends. At 70000 with alerts still queued it stays.
        // At 190000 it ends regardless. An alert already taken by the network thread no longer
        // counts, so it may be mid-post when the thread is interrupted.
        if (currentImpact.sendDeadline < now && 0 == alertQueue.size()) {
            finished = true;
            CLog.i("ImpactManager", "ending impact alert after all messages sent");
        } else if (currentImpact.expiry < now) {
            finished = true;
            CLog.w("ImpactManager", "ending impact alert with " + alertQueue.size() + " messages unsent");
        }

        if (finished) {
            // Unsent alerts are dropped, both threads are interrupted and their references nulled,
            // so the next enqueue starts fresh threads.
            alertQueue.clear();

            if (null != networkThread) {
                networkThread.interrupt();
            }
            networkThread = null;

            if (null != processorThread) {
                processorThread.interrupt();
            }
            processorThread = null;

            currentImpact = null;

            Intent broadcastIntent = new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER");
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
        }

        // Always false once the impact has just been ended.
        return null != currentImpact;
    }

    private void handleStart(@NonNull ImpactStateChange change) {
        // Opens a location window sized to the lifespan and notifies listeners; no alert is built
        // here.
        long lifespan = config.getImpactAlertLifespan();
        LocationManager2.getInstance(context).startImpactWindow(lifespan);

        Intent broadcastIntent = new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER");
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    private ImpactAlert buildAlert() {
        if (null == currentImpact) {
            return null;
        }

        final ImpactAlert alert;
        // The first alert carries the tag data, the three timestamps and the location history from
        // LocationManager2. Later alerts carry only the tag, count and event seconds, plus what
        // has arrived since.
        if (currentImpact.first) {
            alert = new ImpactAlert(
                    currentImpact.tag, // tagId
                    currentImpact.data, // tagImpactData
                    currentImpact.eventSeconds, // elapsedSeconds
                    currentImpact.phoneSeconds, // ts
                    currentImpact.feSeconds
            ); // feTs
            alert.addLocations(LocationManager2.getInstance(context).getLocations().get());
            currentImpact.first = false;
        } else {
            alert = new ImpactAlert(
                    currentImpact.tag,
                    currentImpact.getCount(),
                    currentImpact.eventSeconds
            );
        }

        // The filter-engine data is merged once and then cleared so later alerts do not repeat it;
        // a parse failure is logged and the alert goes out without it.
        if (null != currentImpact.feData) {
            try {
                alert.updateWithFeData(CmtService.getGson().fromJson(currentImpact.feData, ImpactAlert.class));
            } catch (Exception e) {
                CLog.e("ImpactManager", "Failed to deserialize impact data", e);
            }
            currentImpact.feData = null;
        }

        // Locations and tag logs move into the alert and are then cleared, so each alert holds
        // only what arrived since the previous one.
        alert.addLocations(currentImpact.locations.get());
        int beforeLocationCount = currentImpact.locations.size();
        currentImpact.locations.clear();

        // Because the alert gets a copy, the clear below does not empty the alert's list.
        alert.setTagLog(new ArrayList<>(currentImpact.tagLogs)); // take a snapshot
        int beforeTagLogCount = currentImpact.tagLogs.size();
        currentImpact.tagLogs.clear();

        if (config.getImpactAlertReportTicksMode()) {
            // An alert with no ticks gets the full history, otherwise the update; the log shows at
            // most the first 20 characters.
            if (alert.ticks == null) {
                alert.ticks = FilterEngineHolder.getEngine(context).retrieveTicksHistory();
                CLog.i("ImpactManager", "Retrieve ticks... " + alert.ticks.length() + " bytes: " + alert.ticks.substring(0, Math.min(20, alert.ticks.length())));
            } else {
                alert.ticks = FilterEngineHolder.getEngine(context).updateTicksHistory();
                CLog.i("ImpactManager", "Update ticks... " + alert.ticks.length() + " bytes: " + alert.ticks.substring(0, Math.min(20, alert.ticks.length())));
            }
        }

        return alert;
    }

    private class ImpactProcessor implements Runnable {
        @Override
        public void run() {
            try {
                // take blocks until a change arrives. The loop stops after a change if the thread
                // was interrupted meanwhile, and the throw routes that exit through the same
                // handler as an interrupt during take.
                do {
                    ImpactStateChange change = changeQueue.take();
                    processChange(change);
                } while (!Thread.interrupted());
                throw new InterruptedException();
            } catch (InterruptedException e) {
                CLog.i("ImpactManager", "ImpactProcessor interrupted");
            }
        }
    }

    /**
     * Also entered from processChange while it already holds the lock.
     */
    private synchronized void enqueueAlert(ImpactAlert impactAlert) {
        alertQueue.add(impactAlert);

        if (null == networkThread || networkThread.isInterrupted()) {
            CLog.i("ImpactManager", "Starting NetworkThreadRunnable");
            networkThread = new Thread(new NetworkThreadRunnable(), "NetworkThreadRunnable");
            networkThread.start();
        }
    }

    private class NetworkThreadRunnable implements Runnable {
        @Override
        public void run() {
            try {
                // Same loop and exit pattern as ImpactProcessor, applied to the alert queue.
                do {
                    ImpactAlert alert = alertQueue.take();
                    postAlert(alert);
                } while (!Thread.interrupted());
                throw new InterruptedException();
            } catch (InterruptedException e) {
                CLog.i("ImpactManager", "NetworkThreadRunnable interrupted");
            }
        }
    }

    private void postAlert(ImpactAlert alert) throws InterruptedException {
        NetworkResultStatus status = NetworkResultStatus.NETWORK_FAILURE;
        // Each attempt builds a new request and refreshes the tag time delta first. Failures with
        // codes outside 400-499 sleep 5 s and retry (for example 503), while a 4xx (for example
        // 404) drops the alert. An interrupt during the sleep ends retries with
        // InterruptedException.
        while (status != NetworkResultStatus.SUCCESS) {
            AppServerRequest r = new AppServerRequest(context, alert);
            alert.updateTagTimeDelta();
            status = r.makeRequest();
            if (status != NetworkResultStatus.SUCCESS) {
                if (r.getCode() < 400 || r.getCode() >= 500) {
                    // may keep trying forever
                    CLog.i("ImpactManager", "post impact failed, sleeping");
                    Thread.sleep(5000L);
                } else {
                    CLog.w("ImpactManager", "server rejected impact, code=" + r.getCode() + alert);
                    return; // give up
                }
            } else {
                CLog.i("ImpactManager", "post message OK " + alert);
            }
        }
    }

    /**
     * One impact's identity and timing, plus the locations, tag logs and filter-engine text
     * gathered between alerts; only touched under the ImpactManager lock.
     */
    private class PendingImpact {

        /**
         * True until the first alert is built.
         */
        boolean first;

        private final TagInfo tag;
        private final TagImpactData data;
        private final long eventSeconds, phoneSeconds, feSeconds;
        private final long startMillis; // relative to elapsedRealtime()
        private final long sendDeadline; // when we intend to stop sending updates
        private final long expiry; // when the impact is ended even with unsent messages

        private final Locations locations;
        private final ArrayList<LogChunk> tagLogs;
        private String feData;

        PendingImpact(TagInfo tag, TagImpactData data) {
            first = true;
            locations = new Locations(5 * 60000L);
            tagLogs = new ArrayList<>();

            this.tag = tag;
            this.data = data;

            // secondsAgo shifts all three clocks back to when the impact happened. Example:
            // elapsed 500000 ms and secondsAgo 3 give eventSeconds 500 - 3 = 497.
            short secondsAgo = data.secondsAgo;
            startMillis = elapsedRealtime();
            eventSeconds = (startMillis / 1000L) - secondsAgo;
            phoneSeconds = (Clock.now() / 1000L) - secondsAgo;
            feSeconds = (FilterEngineHolder.getEngine(context).getClock() / 1000L) - secondsAgo;
            sendDeadline = startMillis + config.getImpactAlertLifespan();
            // The expiry is three lifespans after the start; the send deadline is one.
            expiry = startMillis + config.getImpactAlertLifespan() * 3L;

            CLog.di("ImpactManager", "start", "new impact" +
                    " phTs=" + phoneSeconds +
                    " sec=" + secondsAgo +
                    " fe=" + feSeconds +
                    " ela=" + eventSeconds +
                    " id=" + data.count);
        }

        /**
         * Used for duplicate detection in startImpact and sent in every alert after the first.
         */
        short getCount() {
            return data.count;
        }

    }

}
