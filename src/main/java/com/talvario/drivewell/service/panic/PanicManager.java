package com.talvario.drivewell.service.panic;

import android.os.Handler;
import android.os.SystemClock;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.common.PanicAlert;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.FilterEngineHolder;
import com.talvario.drivewell.service.FraudReporter;
import com.talvario.drivewell.service.ServiceNotificationManager;
import com.talvario.drivewell.service.TelematicsManager;
import com.talvario.drivewell.service.location.LocationManager2;
import com.talvario.drivewell.service.tag.TagStatusManager;
import com.talvario.drivewell.service.tuple.FraudTuple;
import com.talvario.drivewell.service.tuple.Location;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

/**
 * The panic button: pressing the power button quickly (panic_button_count_for_alarm screen changes
 * within panic_button_millis_for_alarm) raises a panic alert during a drive. After
 * getPanicButtonDelayBeforeSending the alert, with the tag and the recent locations, goes to the
 * engine's data for the backend, unless the user cancels it from the notification first. The alarm
 * then stays on for panic_button_alarm_period. Outside a drive the button only shows that it works.
 *
 * Runs on the service thread; the service handler delivers messages 9005 (button pressed), 9009
 * (delay over, send) and 9006 (alarm period over).
 */
public class PanicManager {
    private static final String TAG = "PanicManager";

    private final CmtService mContext;
    private final Handler mHandler;
    private final Deque<Long> mScreenChanges = new ArrayDeque<>();
    private long mLastScreenChange;

    private PanicAlert mAlert;
    private boolean mSent;

    public PanicManager(CmtService context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    private long pref(String key, String defaultValue) {
        return AppConfiguration.getPreferenceAsLong(Sp.get(mContext), Long.parseLong(defaultValue), key, defaultValue);
    }

    public void onScreenStateChanged() {
        if (!AppConfiguration.getConfiguration(mContext).isPanicButtonEnabled()) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // screen changes closer together than this are one press
        if (now - mLastScreenChange < pref(AppConfiguration.PREF_PANIC_BUTTON_MIN_ELAPSED_SCREEN_KEY,
                AppConfiguration.PREF_PANIC_BUTTON_MIN_ELAPSED_SCREEN_DEFAULT)) {
            return;
        }
        mLastScreenChange = now;
        mScreenChanges.addLast(now);
        long window = pref(AppConfiguration.PREF_PANIC_BUTTON_MILLIS_FOR_ALARM_KEY,
                AppConfiguration.PREF_PANIC_BUTTON_MILLIS_FOR_ALARM_DEFAULT);
        while (now - mScreenChanges.peekFirst() > window) {
            mScreenChanges.removeFirst();
        }
        if (mScreenChanges.size() >= pref(AppConfiguration.PREF_PANIC_BUTTON_COUNT_FOR_ALARM_KEY,
                AppConfiguration.PREF_PANIC_BUTTON_COUNT_FOR_ALARM_DEFAULT)) {
            CLog.i(TAG, "panic button pressed");
            mScreenChanges.clear();
            mHandler.sendEmptyMessage(9005);
        }
    }

    public void onStartPanicButton() {
        if (mAlert != null) {
            CLog.i(TAG, "panic already on");
            return;
        }
        ServiceNotificationManager notifications = ServiceNotificationManager.getInstance(mContext);
        if (!TelematicsManager.isInDrive()) {
            notifications.displayNotification(ServiceNotificationType.PANIC_BUTTON, PanicAlert.TEST_ACTIVATE);
            return;
        }
        newAlert();
        long delay = AppConfiguration.getConfiguration(mContext).getPanicButtonDelayBeforeSending();
        if (delay > 0) {
            notifications.displayNotification(ServiceNotificationType.PANIC_BUTTON, PanicAlert.START_DELAYED);
            mHandler.sendEmptyMessageDelayed(9009, delay);
        } else {
            notifications.displayNotification(ServiceNotificationType.PANIC_BUTTON, PanicAlert.START);
            startPanic(null);
        }
    }

    private void newAlert() {
        mAlert = TagStatusManager.get(mContext).getPanicAlert(Clock.now());
        mSent = false;
        FraudReporter.report(new FraudTuple(FraudTuple.FraudEvent.PANIC_ALERT_ON));
    }

    /**
     * Sends the alert now, with the user's action (null when the delay ran out).
     */
    public void startPanic(PanicAlert.UserAction action) {
        mHandler.removeMessages(9009);
        if (mAlert == null) {
            newAlert();
        }
        if (mSent) {
            return;
        }
        mAlert.setUserAction(action);
        mAlert.addLocations(new ArrayList<Location>(LocationManager2.getInstance(mContext).getLocations().get()));
        record();
        mSent = true;
        CLog.i(TAG, "panic sent " + mAlert);
        ServiceNotificationManager.getInstance(mContext).displayNotification(ServiceNotificationType.PANIC_BUTTON, PanicAlert.SEND_OK);
        mHandler.removeMessages(9006);
        mHandler.sendEmptyMessageDelayed(9006, pref(AppConfiguration.PREF_PANIC_BUTTON_ALARM_PERIOD_KEY,
                AppConfiguration.PREF_PANIC_BUTTON_ALARM_PERIOD_DEFAULT));
    }

    private void record() {
        String json = CmtService.getGson().toJson(mAlert, new TypeToken<PanicAlert>() {}.getType());
        FilterEngineHolder.getEngine(mContext).pushJSON("panic_alert", json);
    }

    /** The alarm period is over. */
    public void onCancelPanicButton() {
        if (mAlert == null) {
            return;
        }
        CLog.i(TAG, "panic alarm period over");
        end();
    }

    /**
     * The user cancels the panic: an alert not yet sent is kept back and recorded as suppressed.
     */
    public void cancelPanic() {
        if (mAlert == null) {
            return;
        }
        mHandler.removeMessages(9009);
        if (!mSent) {
            mAlert.setUserAction(PanicAlert.UserAction.suppress);
            record();
        }
        CLog.i(TAG, "panic cancelled");
        end();
    }

    private void end() {
        mHandler.removeMessages(9006);
        FraudReporter.report(new FraudTuple(FraudTuple.FraudEvent.PANIC_ALERT_OFF));
        ServiceNotificationManager.getInstance(mContext).cancelNotification(ServiceNotificationType.PANIC_BUTTON);
        mAlert = null;
        mSent = false;
    }

    /** Turning the panic button off cancels a panic in progress. */
    public void onUiSettingChanged() {
        if (!AppConfiguration.getConfiguration(mContext).isPanicButtonEnabled()) {
            mScreenChanges.clear();
            cancelPanic();
        }
    }
}
