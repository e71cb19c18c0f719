/*
 * Posts the current or last trip location for the driver, or for a tag identified by a MAC. It can
 * post once, a fixed number of times after a push message, or repeatedly while a drive lasts.
 * Scheduling runs through an Android Handler supplied by the caller: the start methods send
 * messages with what 9013 or 9014, and the continue methods post the location and re-send the
 * message with one less count. Each post runs in PostLocationTask, which reads the newest pending
 * drive from the database and sends it with LocationPostRequest. When that request fails with a
 * non-client error, the task schedules one retry job.
 */
package com.talvario.drivewell.service.livetracking;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.service.AirplaneModeChecker;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.DriveDb;
import com.talvario.drivewell.service.FirebaseJobSchedulerUtils;
import com.talvario.drivewell.service.TelematicsManager;
import com.talvario.drivewell.service.appserver.LocationPostRequest;
import com.talvario.drivewell.service.location.LocationManager2;
import com.talvario.drivewell.service.tuple.Location;
import com.talvario.drivewell.service.types.LiveTracking;
import com.talvario.drivewell.service.types.LiveTrackingLocation;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import java.util.Locale;

public class LiveTracker {
    private static final String TAG = "LiveTracker";

    /**
     * Single process-wide instance, created lazily by get; it holds only the application context,
     * so callers may pass any Context.
     */
    private static LiveTracker sLiveTracker;
    private final Context mContext;

    /**
     * Synchronized so that two threads calling at once cannot build two instances; later calls
     * ignore the context they pass in.
     */
    public synchronized static LiveTracker get(@NonNull Context context) {
        if (sLiveTracker == null) {
            sLiveTracker = new LiveTracker(context);
        }
        return sLiveTracker;
    }

    private LiveTracker(@NonNull Context context) {
        // The application context is kept rather than the caller's, since this static instance
        // outlives any single component that calls get.
        mContext = context.getApplicationContext();
    }

    // -------------------------------------------------------------------------------------------
    // push messages
    // -------------------------------------------------------------------------------------------

    public void onPushMessage(int frequency, int count, String MAC) {
        // Posts the current location at once through onTripEnd, whatever the drive state. Only
        // while a drive is active does it also broadcast a start request with the period, the
        // normalized MAC and the number of posts; sendFirstMessage reads those same extras back.
        boolean inDrive = TelematicsManager.isInDrive();
        MAC = normalize(MAC);

        CLog.i(TAG, "onPushMessage inDrive=" + inDrive + " mac=" + MAC);
        onTripEnd(MAC);

        if (inDrive) {
            Intent intent = new Intent("com.talvario.action.ACTION_LIVE_TRACKING_START");
            intent.putExtra("frequency", frequency);
            intent.putExtra("MAC", MAC);
            // The number of posts is the total span divided by the period, using integer division:
            // count 60 with frequency 10 gives 6, and count 25 with frequency 10 gives 2. A zero
            // or negative frequency leaves one post and avoids dividing by zero.
            int counter = 1;
            if (frequency > 0) {
                counter = count / frequency;
            }
            intent.putExtra("count", counter);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    /**
     * @param frequency Period duration in seconds. This servers as frequency.
     * @param MAC       MAC address of the target or "driver".
     */
    public void startAutomaticallyPostingLocation(Handler handler, long frequency, String MAC) {
        // Sent without delay, so the first post happens as soon as the handler processes it;
        // continueAutoPostingLocation then reschedules every arg2 seconds while a drive lasts.
        Message m = new Message();
        m.what = 9014;
        m.arg1 = Integer.MAX_VALUE; //We post location information forever during a trip.
        // Cast to int to fit the message field; later code multiplies it by SECOND_IN_MILLIS, so
        // it is read as seconds.
        m.arg2 = (int) frequency;
        m.obj = normalize(MAC);
        handler.sendMessage(m);
    }

    /**
     * Delays a single post by one minute. With arg1 at 0, continueAutoPostingLocation computes a
     * count of -1 and does not reschedule, so the 10-second period is never used as a delay.
     */
    public void onTripStartPostLocationOnce(Handler handler, String MAC) {
        Message m = new Message();
        m.what = 9014;
        m.arg1 = 0; // post location only once
        m.arg2 = 10;
        m.obj = normalize(MAC);
        handler.sendMessageDelayed(m, DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * Starts the push-driven loop from the broadcast built by onPushMessage. Missing extras fall
     * back to one post and a 10-second period, and the first post waits one period rather than
     * firing at once.
     */
    public void sendFirstMessage(Handler mHandler, Intent intent) {
        Message m = new Message();
        m.what = 9013;
        m.arg1 = intent.getIntExtra("count", 1);
        m.arg2 = intent.getIntExtra("frequency", 10);
        m.obj = intent.getStringExtra("MAC");
        mHandler.sendMessageDelayed(m, intent.getIntExtra("frequency", 10) * DateUtils.SECOND_IN_MILLIS);
    }

    /**
     * Posts once per call, then re-sends itself with one less remaining count after arg2 seconds.
     * A message with arg1 = 3 gives three posts: 3 leaves 2, 2 leaves 1, and 1 leaves 0, which
     * stops. The drive state is not checked, so the loop runs to its count unless deregisterDevice
     * clears it.
     */
    public void continueHandlingPushLocationRequest(Handler mHandler, Message msg) {
        String MAC = (String) msg.obj;
        int countLeft = msg.arg1 - 1;
        new PostLocationTask(MAC).execute();
        if (countLeft <= 0) {
            CLog.i(TAG, "Live Tracking finished " + MAC);
        } else {
            Message m = new Message();
            m.what = 9013;
            m.arg1 = countLeft;
            m.arg2 = msg.arg2;
            m.obj = msg.obj;
            mHandler.sendMessageDelayed(m, msg.arg2 * DateUtils.SECOND_IN_MILLIS);
        }
    }

    /**
     * Unlike the push loop, this one stops as soon as a call finds no drive in progress, though
     * that call still makes its post. It also stops once the count goes negative, which a starting
     * count of 0 reaches on the first call.
     */
    public void continueAutoPostingLocation(Handler mHandler, Message msg) {
        int countLeft = msg.arg1 - 1;
        String MAC = (String) msg.obj;
        // Read before the post starts; the post runs on a background thread and does not affect
        // this decision.
        boolean wasInDrive = TelematicsManager.isInDrive();
        new PostLocationTask(MAC).execute();
        if (wasInDrive && countLeft >= 0) {
            Message m = new Message();
            m.what = 9014;
            m.arg1 = countLeft;
            m.arg2 = msg.arg2;
            m.obj = msg.obj;
            mHandler.sendMessageDelayed(m, msg.arg2 * DateUtils.SECOND_IN_MILLIS);
        }
    }

    /**
     * Drops every pending message of both loops from this handler, ending them before their next
     * post; a post already running in a PostLocationTask still completes.
     */
    public void deregisterDevice(Handler mHandler) {
        mHandler.removeMessages(9014);
        mHandler.removeMessages(9013);
    }

    // -------------------------------------------------------------------------------------------
    // implementation
    // -------------------------------------------------------------------------------------------

    public void onTripEnd(String MAC) {
        // Posts the current location once, asynchronously; onPushMessage also uses it for an
        // immediate post whether or not a drive is active.
        CLog.i(TAG, "onTripEnd");
        PostLocationTask locationTask = new PostLocationTask(MAC);
        locationTask.execute();
    }

    /**
     * Use this if we expected to send a location to the back-end but the request failed with
     * something other than a client error. Schedules a job that tries again.
     */
    private void sendMessageLater(String MAC) {
        // Check if already scheduled
        if (LiveTrackingJobService.isScheduled()) {
            // A flag on LiveTrackingJobService keeps at most one retry job queued; while it stays
            // set, further failures schedule nothing.
            CLog.di(TAG, "sendMessageLater", "already scheduled");
            return;
        }

        CLog.di(TAG, "sendMessageLater", "scheduling");

        FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(mContext);
        // The job receives the normalized MAC under "MAC" in its extras, so the retry addresses
        // the same driver or tag.
        String normalizedMAC = normalize(MAC);

        Bundle bundle = new Bundle();
        bundle.putString("MAC", normalizedMAC);
        // mustSchedule throws instead of returning an error code when the dispatcher refuses the
        // job, and in that case the scheduled flag below is never set.
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                .setService(LiveTrackingJobService.class)
                .setTag(TAG)
                .setRecurring(false)
                .setLifetime(2)
                .setTrigger(Trigger.NOW)
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(new int[]{2})
                .setExtras(bundle)
                .build());

        LiveTrackingJobService.setScheduled(true);
    }


    /**
     * Runs the database read and the network post off the main thread; onPostExecute then decides,
     * back on the main thread, whether a retry job is scheduled.
     */
    private class PostLocationTask extends AsyncTask<Void, Void, Boolean> {

        private final String mac;

        private PostLocationTask(String mac) {
            this.mac = mac;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return doPost(params);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            scheduleRetry(aBoolean);
        }

        /**
         * Returns true only when a request was built and the server answered with something other
         * than success, with a code outside 400-499. A missing request, a success or a client
         * error all return false, so none of them is retried.
         */
        protected Boolean doPost(Void... params) {
            LiveTracking locationRequest = getLocationRequest(mContext, mac);
            if (locationRequest != null) {
                LocationPostRequest request = new LocationPostRequest(mContext, locationRequest);
                if (request.makeRequest() == NetworkResultStatus.SUCCESS) {
                    CLog.i(TAG, "posted OK " + locationRequest);
                } else {
                    if (request.getCode() >= 400 && request.getCode() < 500) {
                        CLog.w(TAG, "post rejected");
                    } else {
                        return true;
                    }
                }
            }
            return false;
        }

        protected void scheduleRetry(Boolean sendMessagaeLater) {
            if (sendMessagaeLater) {
                sendMessageLater(mac);
            }
        }
    }

    /**
     * Maps null and any casing of "driver" to "driver" and lowercases every other value with a
     * fixed locale, so "AA:BB:CC" becomes "aa:bb:cc" whatever the device language.
     */
    static String normalize(String MAC) {
        if (MAC == null || "driver".equals(MAC.toLowerCase(Locale.US))) {
            return "driver";
        } else {
            return MAC.toLowerCase(Locale.US);
        }
    }

    /**
     * Builds the payload from the most recent row of pending_drives, ordered by start_ts
     * descending and limited to one row. Unless the MAC means the driver, the rows are filtered by
     * tag_mac_address. Returns null when anything throws, which makes doPost skip the post without
     * a retry.
     */
    static LiveTracking getLocationRequest(@NonNull Context context, String MAC) {
        Cursor c = null;
        boolean isDriver = "driver".equals(normalize(MAC));
        try {
            String sel = isDriver ? null : "tag_mac_address=?";
            // The MAC is bound as given rather than normalized, so it matches only rows stored
            // with the same text.
            String args[] = isDriver ? null : new String[] {MAC};
            c = DriveDb.get(context).getDb().query("pending_drives",
                    new String[] {"drive_id", "end_lat", "end_lon", "last_update_ts",
                            "tag_trip_number", "tag_connection_count"},
                    sel, args, null, null, "start_ts desc", "1"
            );
            // With no matching trip, the payload has no trip id and uses the last known location,
            // or none; tag payloads use -1 in place of the connection count.
            if (c.getCount() == 0) {
                CLog.w(TAG, "no trip found " + MAC);
                Location lastLocation = AirplaneModeChecker.getLastKnownLocation(context);
                LiveTrackingLocation liveTrackingLocation = null;
                if (lastLocation != null) {
                    liveTrackingLocation = new LiveTrackingLocation(lastLocation);
                }
                if (isDriver) {
                    return new LiveTracking(null, liveTrackingLocation, false);
                } else {
                    return new LiveTracking(null, liveTrackingLocation, MAC, -1, false);
                }
            }
            c.moveToNext();
            String tripId = c.getString(0);
            float lat = (float) c.getDouble(1);
            float lon = (float) c.getDouble(2);
            long timeMS = c.getLong(3);
            c.getInt(4);
            int counter = c.getInt(5);
            // Prefers the newest fix buffered by LocationManager2 and falls back to
            // AirplaneModeChecker when that buffer is empty.
            Location lastUpdateLocation = LocationManager2.getInstance(context).getLastLocation();
            if (lastUpdateLocation == null) {
                lastUpdateLocation = AirplaneModeChecker.getLastKnownLocation(context);
            }
            boolean inDrive = TelematicsManager.isInDrive();
            LiveTrackingLocation liveTrackingLocation;
            // outside a drive, prefer the stored trip end position when there is one
            if ((inDrive || (lat == 0 && lon == 0)) && lastUpdateLocation != null) {
                liveTrackingLocation = new LiveTrackingLocation(lastUpdateLocation);
            } else {
                liveTrackingLocation = new LiveTrackingLocation(lat, lon, timeMS);
            }

            if (isDriver) {
                return new LiveTracking(tripId, liveTrackingLocation, inDrive);
            } else {
                return new LiveTracking(tripId, liveTrackingLocation, MAC, counter, inDrive);
            }
        } catch (Exception e) {
            CLog.e(TAG, "getLocationRequest", e);
            return null;
        } finally {
            // Closes the cursor on every path, including the early return and the exception.
            if (c != null) {
                c.close();
            }
        }
    }
}
