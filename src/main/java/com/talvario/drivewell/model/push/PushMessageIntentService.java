package com.talvario.drivewell.model.push;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.talvario.drivewell.model.FetchTargetViewContentsModel;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.TargetViewContentsResponse;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.fleet.FleetScheduleJobService;
import com.talvario.drivewell.service.livetracking.LiveTracker;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.otto.Subscribe;

import java.util.Map;

/**
 * Handles data pushes: control requests act at once without a notification, and every other
 * accepted push posts a notification and may start a content fetch.
 */
public abstract class PushMessageIntentService extends FirebaseMessagingService {
    public static final String TAG = "PushMessageIntentService";
    NotificationHelper mNotifier;

    Model mModel;
    Object mSubscriber;
    boolean mIsBusRegistered;

    static final String PUSH_MESSAGE_NEW_FRIEND_MESSAGES = "NEW_FRIEND_MESSAGES";
    static final String PUSH_MESSAGE_NEW_FRIEND_REQUEST = "NEW_FRIEND_REQUESTS";
    static final String PUSH_MESSAGE_NEW_FRIENDS = "NEW_FRIENDS";
    static final String PUSH_MESSAGE_NEW_RESULTS = "NEW_RESULTS";
    static final String PUSH_MESSAGE_REQUEST_LOCATION = "REQUEST_LOCATION";
    static final String PUSH_UPLOAD_DEVICE_LOGS = "UPLOAD_DEVICE_LOGS";
    static final String PUSH_REQUEST_SCHEDULE = "REQUEST_SCHEDULE";

    static final int JOB_DOWNLOAD_TARGET_VIEW = 6224022;
    static final int JOB_DOWNLOAD_NEW_RESULTS = 6224021;

    @Override
    public void onMessageReceived(RemoteMessage message) {

        Map<String, String> map = message.getData();

        String collapseKey = message.getCollapseKey();
        String targetView = map.get("target_view");
        String targetUrl = map.get("target_url");
        String customText = map.get("custom_text");

        for ( String key : map.keySet() ) {

        }

        // A push with no collapse key, target view or custom text carries nothing this service can
        // act on, so it is dropped.
        if ( collapseKey == null && targetView == null && customText == null ) {
            CLog.w(TAG, "unexpected message: collapseKey=" + collapseKey + " targetView=" + targetView + " customText= message=" + message);
            return; // discard this
        }

        // Control requests return early, before any notification helper is created or a
        // notification is posted.
        if ( PUSH_MESSAGE_REQUEST_LOCATION.equals(collapseKey) ) {

            String mac = map.get("request_location");
            // Missing or unparsable values fall back to 10 and 180.
            int frequency = getInt(map, "frequency", 10);
            int duration = getInt(map, "duration", 180);

            CLog.i(TAG, "PUSH_MESSAGE_REQUEST_LOCATION" + " mac=" + mac +
                    " frequency=" + frequency + " duration=" + duration);

            Context context = this;
            LiveTracker.get(context).onPushMessage(frequency, duration, mac);


            return; // no need to throw up a local notification
        } else if ( PUSH_UPLOAD_DEVICE_LOGS.equals(collapseKey) ) {
            CLog.i(TAG, "Push request: upload device logs");
            CLog.rotate(true);
            return;
        } else if ( PUSH_REQUEST_SCHEDULE.equals(collapseKey) ){
            CLog.i(TAG,"Push request: request schedule");
            FleetScheduleJobService.fetch(this);
            return;
        }

        mNotifier = getNotificationHelper(this);

        // -1 when the key is missing or its value is not an integer.
        int targetUserId = getInt(map, "target_friend_id", -1);

        // The note id stays 0 unless one of the branches below picks a fixed id for this kind of
        // push.
        PushMessage m = new PushMessage(getTargetView(targetView), targetUrl, customText, targetUserId, 0);

        if ( PUSH_MESSAGE_NEW_FRIEND_REQUEST.equals(collapseKey) ) {
            m.noteId = 45012;
        } else if ( PUSH_MESSAGE_NEW_FRIEND_MESSAGES.equals(collapseKey) ) {
            m.noteId = 45013;
        } else if ( PUSH_MESSAGE_NEW_FRIENDS.equals(collapseKey) ) {
            m.noteId = 45014;
        } else if ( PUSH_MESSAGE_NEW_RESULTS.equals(collapseKey) ) {
            m.noteId = 45015;
            FetchNewResultsJobService.schedule(this);
        } else if ( targetView != null && targetView.equals("ACHIEVEMENTS") ) {
            m.noteId = 45016;
        } else if ( targetView != null && targetView.equals("FBCONNECT") ) {
            m.noteId = 45017;
        } else if ( targetView == null && customText == null ) {
            CLog.w(TAG, "Received a push with content that this app does not know how to handle: targetView=" + targetView + " targetUrl=" + targetUrl + " customText=" + customText);
            return;
        }

        mNotifier.postNotification(m, null);

        // Only views with this prefix start a download. API 21+ defers it to JobScheduler; older
        // devices run the model in this service.
        if ( targetView != null && targetView.startsWith("TARGET_VIEW_") ) {
            // specifies that there is fresh target view content available to be fetched
            if ( Build.VERSION.SDK_INT >= 21 ) {
                ComponentName comp = new ComponentName(this, TargetViewSync.class);
                scheduleDownload(JOB_DOWNLOAD_TARGET_VIEW, comp);
            } else {
                sync("FetchTargetView", new FetchTargetViewContentsModel(this), new TargetViewContentsSubscriber());
            }
        }
    }

    /**
     * Returns defaultValue when the key is absent or the value does not parse, e.g. "abc" yields
     * defaultValue and a warning.
     */
    int getInt(Map<String, String> map, String key, int defaultValue) {
        int result = defaultValue;
        if ( map.containsKey(key) ) {
            try {
                String s = map.get(key);
                result = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                CLog.w(TAG, "Failed to parse " + key);
            }
        }
        return result;
    }

    @TargetApi(21)
    private void scheduleDownload(int jobId, ComponentName comp) {
        JobScheduler js =
                (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancelling first leaves at most one pending download per job id, however many pushes
        // arrive.
        js.cancel(jobId);

        JobInfo.Builder builder = new JobInfo.Builder(jobId, comp);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        int code = js.schedule(builder.build());
        // schedule() returns 1 on success and 0 on failure; a failure is only logged.
        if (code <= 0) {
            CLog.w(TAG, "scheduleDownload failed code=" + code);
        }
    }

    /**
     * The timeout is posted before the start, so endJob runs within 30 seconds even if no response
     * ever arrives.
     */
    private void sync(final String what, final Model model, final Object subscriber) {
        Handler h = new Handler(getMainLooper());

        // give up after 30 seconds if no response has arrived
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                CLog.w(TAG, "sync timed out " + what);
                endJob();
            }
        }, 30000);

        h.post(new Runnable() {
            @Override
            public void run() {
                // The subscriber is registered before onStart so a response posted during the
                // start is not missed.
                mSubscriber = subscriber;
                mModel = model;
                BusProvider.getInstance().register(mSubscriber);
                mIsBusRegistered = true;
                mModel.onStart();
            }
        });
    }

    /**
     * Each step checks its own state, so a second call, such as the timeout after a response,
     * changes nothing.
     */
    void endJob() {
        if ( mModel != null ) {
            mModel.onStop();
            mModel = null;
        }
        if ( mIsBusRegistered ) {
            BusProvider.getInstance().unregister(mSubscriber);
            mIsBusRegistered = false;
        }
    }

    public abstract NotificationHelper getNotificationHelper(Context c);

    public abstract String getTargetView(String target);

    class TargetViewContentsSubscriber {
        @Subscribe
        public void onTargetViewContentsResponse(TargetViewContentsResponse response) {
            endJob();
        }
    }
}
