/*
 * Runs the core of a background driving-recording service. onCreate loads the configuration,
 * creates a partial wake lock that is not reference counted and registers filter engine callbacks,
 * then starts a dedicated HandlerThread whose looper does most later work. When that looper is
 * ready, the thread builds its helpers and registers one receiver for OS broadcasts and one for
 * in-app local broadcasts. It then turns intents and its own delayed messages (heartbeat,
 * background timeout, in-trip check) into calls on the drive, location, panic, distraction and
 * impact components. Whether a drive is running is held in one static start-method field that both
 * classes read under the class lock. Start and stop requests travel as local START_STOP_CHANGE
 * broadcasts and come back through the same thread, and onDestroy forces a running drive to stop
 * before shutting that thread down.
 */
package com.talvario.drivewell.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Printer;

import com.talvario.FilterEngine.DuplicateListener;
import com.talvario.FilterEngine.EngineEventListener;
import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.CmtServiceListener;
import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.LocationSource;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.api.ServiceState;
import com.talvario.drivewell.common.BatteryReader;
import com.talvario.drivewell.common.CMTUncaughtExceptionHandler;
import com.talvario.drivewell.common.PanicAlert;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.datamodel.sync.SyncCallback;
import com.talvario.drivewell.datamodel.sync.Syncher;
import com.talvario.drivewell.service.anomaly.AnomalyChecker;
import com.talvario.drivewell.service.bgtripdetector.BgTripReceiver;
import com.talvario.drivewell.service.bgtripdetector.BgTripUtils;
import com.talvario.drivewell.service.btscan.BtScanManager;
import com.talvario.drivewell.service.distraction.DistractionJobService;
import com.talvario.drivewell.service.distraction.DistractionMonitor;
import com.talvario.drivewell.service.drivedetect.PhoneOnlyDriveDetector;
import com.talvario.drivewell.service.fleet.FleetScheduleManager;
import com.talvario.drivewell.service.impact.ImpactManager;
import com.talvario.drivewell.service.livetracking.LiveTracker;
import com.talvario.drivewell.service.location.LocationManager2;
import com.talvario.drivewell.service.panic.PanicManager;
import com.talvario.drivewell.service.sampler.Sampler;
import com.talvario.drivewell.service.standby.StandbyModeManager;
import com.talvario.drivewell.service.stillness.StillnessDetector;
import com.talvario.drivewell.service.tag.TagController;
import com.talvario.drivewell.service.tuple.BatteryTuple;
import com.talvario.drivewell.service.tuple.DetectedActivityType;
import com.talvario.drivewell.service.tuple.FraudTuple;
import com.talvario.drivewell.service.tuple.StartStopTuple;
import com.talvario.drivewell.service.tuple.UITuple;
import com.talvario.drivewell.service.tuple.UserActivity;
import com.talvario.drivewell.service.tuple.UserActivityTransition;
import com.talvario.drivewell.service.tuple.UserActivityTransitionType;
import com.talvario.drivewell.service.types.BtAutoEvent;
import com.talvario.drivewell.service.types.PhoneOnlyStartReason;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public final class TelematicsManager {
    private static final String TAG = "TelematicsManager";

    /**
     * One shared Printer that is installed as the service looper's message logger. It gathers
     * per-message notes from recordHandlerInfo and warns when a dispatched message runs longer
     * than a second. Being static, its buffer and timing fields outlive any single
     * TelematicsManager instance.
     */
    private static final MessageLogger LoopDebug = new MessageLogger();


    /**
     * Set by initialize() during onCreate. The service thread reads it from onLooperPrepared
     * onward, so initialize must run before the thread starts, and onCreate calls them in that
     * order.
     */
    private AppConfiguration mConfig;

    private final CmtService mContext;
    private final CmtServiceListener mListener;

    /**
     * Created and started in onCreate and set back to null in onDestroy. The filter engine's
     * impact callback reads it from outside the service thread, which is why that callback copies
     * it to a local first.
     */
    private ServiceThread mServiceThread = null;

    /**
     * Partial wake lock made non-reference-counted in initialize. Each timed acquire replaces the
     * previous hold rather than stacking on it, and a single release frees it however many times
     * it was acquired.
     */
    private PowerManager.WakeLock mWakeLock;

    private ServiceNotificationManager mNotificationManager;

    /**
     * Other timings are derived from this value. Location continuation and trip start use twice it
     * (120000 ms), the in-drive wake lock uses four times it (240000 ms), and after a start/stop
     * change the next heartbeat comes after half of it (30000 ms).
     */
    private final long HEARTBEAT_PERIOD = 1 * 60 * 1000L; // once a minute
    /**
     * Minimum time since the last onStartCommand before the background timeout check may stop the
     * service. It is also the delay before the next check whenever the check decides to keep
     * running.
     */
    private final long SERVICE_SHUTDOWN_TIMEOUT_MS = 30 * 1000L;
    /**
     * Delay between in-trip checks. The chain keeps rescheduling itself only while impact ping
     * reports true or a drive is running.
     */
    private final long IN_TRIP_PING_PERIOD = 10 * 1000L;
    /**
     * mOnCreateMillis is used only to log the total run time in onDestroy. mOnStartCommandMillis
     * is compared with SERVICE_SHUTDOWN_TIMEOUT_MS by the background timeout check. Both use
     * elapsedRealtime, so time spent in deep sleep counts as elapsed.
     */
    private long mOnCreateMillis = 0;
    private long mOnStartCommandMillis = 0;

    /**
     * The only record of whether a drive is running: non-null means in drive, and the value is the
     * method that started it. It is read and written only through the synchronized static helpers
     * at the end of the class, so every thread sees it under the class lock.
     */
    private static DriveStartStopMethod _sStartStopMethod;

    /**
     * Most recent user activity transition, kept according to the filtering rules in
     * setLastTransition. It is guarded by the class lock, like the start method.
     */
    private static UserActivityTransition sLastTransition;

    /**
     * Only stores the service and its listener. Nothing else is usable until onCreate has run
     * initialize and started the service thread.
     */
    public TelematicsManager(@NonNull CmtService context, @NonNull CmtServiceListener listener) {
        mContext = context;
        mListener = listener;
    }


    /**
     * Looper thread that owns the service's helpers and per-service state. Broadcasts, start
     * commands and timed messages are handled on it one at a time, so its fields are used without
     * locks. Its helper fields exist only after onLooperPrepared has built them.
     */
    private final class ServiceThread extends HandlerThread {

        private Handler handler;

        /**
         * Becomes true only in checkApiKey, when a non-empty api_key is stored. Automatic drive
         * starts are refused while it is false.
         */
        private boolean passcoded = false;
        /**
         * Updated by each heartbeat. Only a change in its value triggers the fraud report and,
         * during a drive, the stop request.
         */
        private boolean validCountry = true; // presume country is valid
        /**
         * Set at the end of onLooperPrepared, so shutdown unregisters the two receivers only if
         * registration actually happened.
         */
        private boolean receiversRegistered = false;

        private ConnectionManager connectionManager;

        /**
         * Built with this thread's handler. Its setRecordingLevel returns the drive id that is
         * stored on the start/stop tuple, and getCurrentDrive decides whether RECORDING is
         * reported.
         */
        private DriveManager tripTracker;
        private DistractionMonitor distractionMonitor;
        private PanicManager panicManager;
        private BackgroundWorker backgroundWorker;
        /**
         * Both are ticked on every in-drive heartbeat and are started and stopped with the
         * recording level. They differ only in the constructor argument passed in
         * onLooperPrepared.
         */
        private Sampler fastSampler, slowSampler;

        /**
         * Local broadcasts are delivered on the main thread, so this receiver reposts each intent
         * to the service handler. onStartCommand also feeds its intents through here, which puts
         * service start commands on the same path as local broadcasts.
         */
        final BroadcastReceiver localReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onReceiveIntent(intent);
                    }
                });
            }
        };

        /**
         * Registered with the service handler as its scheduler, so onReceive already runs on the
         * service thread and can call onReceiveIntent directly without reposting.
         */
        final BroadcastReceiver globalReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                onReceiveIntent(intent);
            }
        };

        private ServiceThread() {
            super("ServiceThread");
        }

        /**
         * Lazily creates the ServiceHandler on this thread's looper. HandlerThread.getLooper waits
         * for the looper once the thread is running. onLooperPrepared calls this first, so the
         * field is set before any helper receives the handler.
         */
        @NonNull
        protected final Handler getHandler() {
            if (handler == null) {
                handler = new ServiceHandler(getLooper());
            }
            return handler;
        }

        /**
         * Dispatches this thread's own messages by their what code. The self-rescheduling ones
         * remove pending copies before sending, so at most one of each is queued.
         */
        private class ServiceHandler extends Handler {

            private ServiceHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                // Tags the current dispatch in the looper logger, so a slow message can be traced
                // back to it.
                LoopDebug.recordHandlerInfo("handleMessage: " + msg);

                switch (msg.what) {

                    // Background timeout check. Reasons to keep running are tried in order: drive
                    // running, service foreground, too soon after the last start command, impact
                    // endIfDone, then a fleet user on duty. Only when none applies does the
                    // service stop. Example: 20000 ms after the last start command, with no drive
                    // and no foreground service, the elapsed branch keeps the service alive and
                    // another check is queued 30000 ms later.
                    case 9012: { // background timeout check
                        long elapsed = SystemClock.elapsedRealtime() - mOnStartCommandMillis;
                        if (isInDrive()) {
                            CLog.di("ServiceThread", "bgtimeout", "in drive");
                        } else if (mConfig.isServiceForeground()) {
                            CLog.di("ServiceThread", "bgtimeout", "isServiceForeground");
                        } else if (elapsed < SERVICE_SHUTDOWN_TIMEOUT_MS) {
                            CLog.di("ServiceThread", "bgtimeout", "elapsed");
                        } else if (ImpactManager.getInstance(mContext).endIfDone()) {
                            CLog.di("ServiceThread", "bgtimeout", "impact");
                        } else if (!mConfig.isFleetUser() || FleetScheduleManager.get(mContext).isOffDuty()) {
                            // allow service to remain active if the user belongs to a fleet and is on duty
                            // otherwise stop services
                            CLog.i("ServiceThread", "stopSelf: BACKGROUND_SERVICE_LIMIT_TIMEOUT");
                            // stopSelf ends the service. The break skips the reschedule below, so
                            // no further check is queued.
                            mContext.stopSelf();
                            break;
                        } else {
                            CLog.di("ServiceThread", "bgtimeout", "fleet");
                        }
                        // Every branch that keeps the service running queues the next check
                        // SERVICE_SHUTDOWN_TIMEOUT_MS later.
                        scheduleBgTimeout(false);
                    }
                    break;

                    case 9000: {
                        // This class never sends 9000, 9005, 9006 or 9009 itself. DriveManager and
                        // PanicManager are given this handler when they are constructed.
                        PhoneOnlyDriveDetector.getInstance(mContext).onLocationLost();
                    }
                    break;

                    case 9005:
                        // Presses and cancels of the panic button are forwarded to PanicManager as
                        // they arrive.
                        panicManager.onStartPanicButton();
                        break;

                    case 9009:
                        CLog.i("ServiceThread", "Message: ServiceIntents.PANIC_BUTTON_START_DELAYED");
                        // Starts a panic with a null user action, whereas the ACTION_START_PANIC
                        // branch passes confirm.
                        panicManager.startPanic(null);
                        break;

                    case 9006:
                        panicManager.onCancelPanicButton();
                        break;

                    case 9015: // in-trip check
                        // The distraction state is refreshed on every check. ping is evaluated
                        // before isInDrive, so it runs on every check even during a drive. When
                        // neither holds, the chain ends until scheduleTripCheck is called again.
                        distractionMonitor.update();
                        if (ImpactManager.getInstance(mContext).ping() || isInDrive()) {
                            scheduleTripCheck();
                        }
                        break;

                    case 9001: { // heartbeat
                        // getMemorySummary returns null when the available percentage is
                        // unchanged, so memory is logged only when it moves.
                        String memory = getMemorySummary();
                        if (memory != null) {
                            CLog.i("ServiceThread", "heartbeat " + memory);
                        }
                        // Clearing pending heartbeats first keeps a single one queued, even when a
                        // start/stop change has already pulled the next heartbeat forward.
                        handler.removeMessages(9001); // remove queued messages
                        handler.sendEmptyMessageDelayed(9001, HEARTBEAT_PERIOD);
                        BatteryMonitor.getInstance(mContext).broadcastBatteryStatus();
                        // Only a change in validity acts here. If a drive is running at that
                        // moment, a stop with INVALID_LOCATION is broadcast; it is handled in a
                        // later pass on this thread, not inside this heartbeat.
                        boolean isValidCountry = connectionManager.isValidCountry();
                        if (validCountry != isValidCountry) {
                            CLog.i("ServiceThread", "isValidCountry " + isValidCountry);
                            validCountry = isValidCountry;
                            if (isInDrive()) {
                                CLog.i("ServiceThread", "Stopping drive because we have left a valid country");
                                requestStop(DriveStartStopMethod.INVALID_LOCATION);
                            }
                            FraudReporter.report(new FraudTuple(FraudTuple.FraudEvent.VALID_COUNTRY, isValidCountry));
                        }
                        if (isInDrive()) {
                            // Location continuation lasts two heartbeats and the wake lock four,
                            // so both outlast the next heartbeat by a margin. Each sampler ticks
                            // once per in-drive heartbeat.
                            LocationManager2.getInstance(mContext).continueTrip(2 * HEARTBEAT_PERIOD);
                            mWakeLock.acquire(4 * HEARTBEAT_PERIOD);
                            FraudReporter.recordEvent(mContext, "heartbeat");
                            fastSampler.tick();
                            slowSampler.tick();
                            PhoneOnlyDriveDetector.getInstance(mContext).checkInDrive();
                        }
                    }
                    break;

                    case 9013:
                        // The message and this handler are passed back to LiveTracker, which is
                        // given the same handler when live tracking starts or automatic posting
                        // begins.
                        LiveTracker.get(mContext).continueHandlingPushLocationRequest(handler, msg);
                        break;

                    case 9014:
                        LiveTracker.get(mContext).continueAutoPostingLocation(handler, msg);
                        break;

                    default:
                        // Unknown codes are only logged and otherwise dropped.
                        CLog.w("ServiceThread", "received unhandled message");
                        break;
                }
            }
        }

        @Override
        protected final void onLooperPrepared() {
            // MessageLogger.recordHandlerInfo only records notes on a thread with exactly this
            // name, so this rename turns the per-message notes on.
            Thread.currentThread().setName("CmtServiceThread");
            handler = getHandler();
            // From here on, every dispatch sends its >>> and <<< lines to MessageLogger.
            Looper.myLooper().setMessageLogging(LoopDebug);

            clearPendingState();
            checkApiKey();

            connectionManager = ConnectionManager.get(mContext);

            tripTracker = new DriveManager(mContext, handler);

            // Enables the detector chosen by the configuration. If detection is off and a drive is
            // already running, this queues a FORCED stop.
            reinitializeDrivingDetector();

            panicManager = new PanicManager(mContext, handler);
            distractionMonitor = DistractionMonitor.getInstance(mContext);

            // The two samplers are built with different constructor arguments and are otherwise
            // handled the same way.
            fastSampler = new Sampler(mContext, 1);
            slowSampler = new Sampler(mContext, 4);

            IntentFilter mainFilter = new IntentFilter();

            // The power-save-mode action exists only from API 21, so it is added only on those
            // devices.
            if (Build.VERSION.SDK_INT >= 21) {
                mainFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            }
            mainFilter.addAction(Intent.ACTION_SCREEN_ON);
            mainFilter.addAction(Intent.ACTION_SCREEN_OFF);
            mainFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            mainFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            mainFilter.addAction(Intent.ACTION_SHUTDOWN);
            mainFilter.addAction(Intent.ACTION_USER_PRESENT); // == passcode off
            mainFilter.addAction(Intent.ACTION_MY_PACKAGE_REPLACED);


            // Actions delivered through LocalBroadcastManager inside this process. An action added
            // here needs a matching branch in onReceiveIntent, or it falls through to the
            // unknown-action warning.
            IntentFilter internalFilter = new IntentFilter();
            internalFilter.addAction("com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY");
            internalFilter.addAction("com.talvario.action.ACTION_TRIP_START_DETECTED");
            internalFilter.addAction("action.ACTION_BATTERY_STATUS");
            internalFilter.addAction("com.talvario.action.LOCAL_TRIP_LIST_CHANGED");
            internalFilter.addAction("com.talvario.action.CONFIGURATION_CHANGED");
            internalFilter.addAction("com.talvario.action.ACTION_UI_SETTING_CHANGED");
            internalFilter.addAction("com.talvario.action.ACTION_START_PANIC");
            internalFilter.addAction("com.talvario.action.ACTION_CANCEL_PANIC");
            internalFilter.addAction("com.talvario.action.CURRENT_DRIVE_LABELED");
            internalFilter.addAction("com.talvario.action.APP_FOREGROUND");
            internalFilter.addAction("com.talvario.action.LOG_USER_ACTION");
            internalFilter.addAction("com.talvario.action.SERVICE_DEREGISTER");
            internalFilter.addAction("com.talvario.action.ACTION_RECORDING_SCHEDULE_CHANGED");
            internalFilter.addAction("com.talvario.action.START_STOP_CHANGE");

            internalFilter.addAction("com.talvario.action.LOCATION_RECEIVED");
            internalFilter.addAction("com.talvario.action.ACTION_NOTIFY_LISTENER");

            internalFilter.addAction("com.talvario.action.ACTION_LIVE_TRACKING_START");
            internalFilter.addAction("com.talvario.action.ACTION_STOP_SERVICE");

            internalFilter.addAction("com.talvario.action.ACTION_BT_AUTO");

            internalFilter.addAction("com.talvario.action.ACTION_SERVICE_RUNNING");

            // ======== register broadcast receivers =============

            mContext.registerReceiver(globalReceiver, mainFilter, null /*permission*/, handler); // receive public broadcasts from the OS using the handler

            // The global receiver registered just above runs on this handler, and the local
            // receiver reposts to it, so both paths end on this thread.
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
            localBroadcastManager.registerReceiver(localReceiver, internalFilter);

            // ==============
            FraudReporter.report(new FraudTuple(FraudTuple.FraudEvent.APP_LAUNCHED));
            // Starts the heartbeat chain; each heartbeat then schedules the next one.
            handler.sendEmptyMessageDelayed(9001, HEARTBEAT_PERIOD);

            // Starts a separate worker thread that shares the configuration, panic manager and
            // connection manager. shutdown interrupts it and shuts it down.
            backgroundWorker = new BackgroundWorker(mContext, mConfig, panicManager, connectionManager);
            backgroundWorker.start();

            // Marks the device as not still on every service start, with the reason string
            // "service".
            StillnessDetector.setDeviceNotStill(mContext, null, "service");

            // A sync starts on every looper start; the callback only logs whether it needs
            // rescheduling.
            Syncher.get(mContext).sync(new SyncCallback() {
                @Override
                public void finished(boolean needsReschedule) {
                    CLog.i("ServiceThread", "syncher finished needsReschedule=" + needsReschedule);
                }
            });

            CLog.i("ServiceThread", "onLooperPrepared app_version=" + mConfig.getAppVersion()
                    + " sdk_version=" + mConfig.getSdkVersion()
                    + " userid=" + mConfig.getUserID()
                    + " deviceid=" + StringUtils.getShortenedString(mConfig.getDeviceID())
                    + " isPasscoded=" + passcoded
                    + " standby=" + StandbyModeManager.get(mContext).isInStandby()
                    + " still=" + StillnessDetector.get(mContext).isStill()
                    + " " + (mConfig.isAuthenticated() ? "AUTH" : "NOAUTH"));

            // The first background timeout check uses the 60000 ms startup delay instead of the
            // usual 30000 ms.
            scheduleBgTimeout(true);
            BgTripReceiver.poke("ServiceThread", mContext);

            // From this point shutdown will unregister both receivers.
            receiversRegistered = true;
            AnomalyChecker.checkNow(mContext, "looper");
            // lastState is still null here, so this call always delivers an initial state to the
            // listener.
            notifyListener();

            // ACTION_SERVICE_RUNNING is also in internalFilter, so this broadcast returns to this
            // thread and triggers the BtScanManager update branch.
            broadcastServiceRunning(true);

            ServiceUtils.updateAppForegroundedMillis(mContext);
        }

        /**
         * Replaces any queued timeout check with a single new one, 60000 ms out on startup and
         * SERVICE_SHUTDOWN_TIMEOUT_MS otherwise.
         */
        final synchronized void scheduleBgTimeout(boolean startup) {
            handler.removeMessages(9012);
            // a longer timeout on startup
            handler.sendEmptyMessageDelayed(9012, startup ? 60 * 1000L : SERVICE_SHUTDOWN_TIMEOUT_MS);
        }

        /**
         * Keeps at most one in-trip check queued, 10000 ms out. It is synchronized with the other
         * scheduler because the filter engine's impact callback in initialize also calls it, and
         * that callback need not run on this thread.
         */
        final synchronized void scheduleTripCheck() {
            handler.removeMessages(9015);
            handler.sendEmptyMessageDelayed(9015, IN_TRIP_PING_PERIOD);
        }

        /**
         * Dispatcher for every broadcast and start command. It always runs on the service thread
         * and matches the action against one branch each. The location, start/stop and
         * user-activity branches return early when the user is not authenticated, so nothing
         * reaches drive tracking in that case.
         */
        private void onReceiveIntent(Intent intent) {

            String action = intent.getAction();
            LoopDebug.recordHandlerInfo("onReceiveIntent: action=" + action);
            // A null action is logged and ignored.
            if (action == null) {
                CLog.e("ServiceThread", "onReceiveIntent: null action");
                return;
            }

            // Every location first goes to impact and drive tracking. GPS fixes then feed trip
            // location, the tag controller when TAG is the active detector, and the phone-only
            // detector; any other source is passed on as a network location.
            if (action.equals("com.talvario.action.LOCATION_RECEIVED")) {
                if (!mConfig.isAuthenticated()) {
                    return;
                }
                Location locationData = intent.getParcelableExtra("com.talvario.extra.LOCATION_DATA");
                if (locationData != null) {
                    // Converted once into the app's own Location tuple, and the same object is
                    // passed to every consumer below.
                    com.talvario.drivewell.service.tuple.Location cmtLocation =
                            new com.talvario.drivewell.service.tuple.Location(locationData);
                    ImpactManager.getInstance(mContext).addLocation(cmtLocation);
                    tripTracker.updateLocation(cmtLocation);

                    if (cmtLocation.source == LocationSource.GPS) {
                        LocationManager2.getInstance(mContext).addLocation(cmtLocation);
                        if (mConfig.getActiveDriveDetector() == DriveDetectorType.TAG) {
                            TagController.getInstance(mContext).onLocation(cmtLocation);
                        }
                        PhoneOnlyDriveDetector.getInstance(mContext).onLocation(cmtLocation);
                    } else { // support for network location providers
                        LocationManager2.getInstance(mContext).onNetworkLocation(cmtLocation);
                        connectionManager.addNetLocation(cmtLocation);
                    }
                }

            } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
                // The SHUTDOWN UI tuple is always serialized, but it is pushed into the filter
                // engine's ui list only when phone telematics logging is enabled.
                String json = CmtService.getGson().toJson(new UITuple(UITuple.UIEvent.SHUTDOWN), new TypeToken<UITuple>() {
                }.getType());
                if (AppConfiguration.enablePhoneTelematicsLogging()) {
                    FilterEngineHolder.getEngine(mContext).pushJSONListEntry("ui", json);
                }

            } else if (action.equals(Intent.ACTION_POWER_CONNECTED) || action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                // Plugging in or unplugging power only triggers a fresh battery status broadcast.
                BatteryMonitor.getInstance(mContext).broadcastBatteryStatus();

            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // The screen on, screen off and user present branches all refresh the distraction
                // monitor; the two screen branches also notify PanicManager.
                distractionMonitor.onScreenStateChanged();
                panicManager.onScreenStateChanged();

            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                distractionMonitor.onScreenStateChanged();
                panicManager.onScreenStateChanged();

            } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                distractionMonitor.onScreenStateChanged();
                // An unlock is additionally reported as a USER_PRESENT fraud event.
                FraudReporter.report(new FraudTuple(FraudTuple.FraudEvent.USER_PRESENT));

            } else if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                CLog.w("ServiceThread", "our package was just replaced new version=" + mConfig.getAppVersion());

            } else if (action.equals("com.talvario.action.LOCAL_TRIP_LIST_CHANGED")) {
                // The listener is re-notified only when the intent carries the visibility extra.
                // The stop path below sends this action with that extra set.
                if (intent.hasExtra("com.talvario.extra.LOCAL_TRIP_LIST_IS_VISIBLE")) {
                    intent.getBooleanExtra("com.talvario.extra.LOCAL_TRIP_LIST_IS_VISIBLE", false);
                    notifyListener();
                }

            } else if (action.equals("com.talvario.action.CONFIGURATION_CHANGED")) {
                // Applies a new configuration in order. Detector flags come first and may queue a
                // forced stop; then connection settings, engine configuration and the background
                // trip receiver are updated; an anomaly check and a listener update run last.
                reinitializeDrivingDetector();
                connectionManager.readConfiguration();
                clearPendingState();
                FilterEngineHolder.applyConfiguration(mContext);
                BgTripReceiver.bootstrap("ServiceThread", mContext);
                AnomalyChecker.checkNow(mContext, "config_change");
                notifyListener();

            } else if (action.equals("com.talvario.action.ACTION_UI_SETTING_CHANGED")) {
                // Resends the last state even when it is unchanged, unlike notifyListener, which
                // skips repeats.
                panicManager.onUiSettingChanged();
                if (lastState != null) {
                    mListener.onStateChanged(lastState);
                } else {
                    CLog.w("ServiceThread", "ServiceListener=" + mListener + " ListenerState=" + lastState);
                }

                // if the service is not foreground, then trigger the background timeout check now
                if (!mConfig.isUserPreferenceServiceForeground()) {
                    // Drops the queued check and runs it at once. It still stops the service only
                    // when no keep-alive reason holds.
                    handler.removeMessages(9012);
                    handler.sendEmptyMessage(9012);
                }

            } else if (action.equals("com.talvario.action.ACTION_START_PANIC")) {
                CLog.i("ServiceThread", "Starting panic via user request");
                // A user-requested panic passes the confirm action, unlike the delayed start
                // message in the handler.
                panicManager.startPanic(PanicAlert.UserAction.confirm);

            } else if (action.equals("com.talvario.action.ACTION_CANCEL_PANIC")) {
                CLog.i("ServiceThread", "Canceling panic via user request");
                panicManager.cancelPanic();
                // Besides cancelling the panic, this removes the panic button notification.
                mNotificationManager.cancelNotification(ServiceNotificationType.PANIC_BUTTON);

            } else if (action.equals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)) {
                // battery saver was turned on or off
                BatteryMonitor.getInstance(mContext).broadcastBatteryStatus();

            } else if (action.equals("com.talvario.action.START_STOP_CHANGE")) {
                // Start/stop requests are gated in order: authentication, prerequisites for
                // non-manual starts, protection of manual drives, and then an actual change of
                // state. Requests that fail a gate return before anything changes.
                if (!mConfig.isAuthenticated()) {
                    CLog.w("ServiceThread", "startStop: NOAUTH");
                    return;
                }

                // The tuple's level is HIGH for a start and LOW for a stop; its method says what
                // caused the request.
                StartStopTuple startStopTuple = intent.getParcelableExtra("com.talvario.extra.START_STOP_CHANGE");
                String macTag = null;
                // -1 and null mean there is no tag data. They are filled only when the tag MAC
                // address extra is present.
                int macTripNumber = -1, macStatusConnectionCount = -1;
                String macStatusJSON = null;

                if (intent.hasExtra("com.talvario.extra.START_STOP_CHANGE_TAG_MAC_ADDRESS")) {
                    macTag = intent.getStringExtra("com.talvario.extra.START_STOP_CHANGE_TAG_MAC_ADDRESS");
                    macTripNumber = intent.getIntExtra("com.talvario.extra.START_STOP_CHANGE_TAG_TRIP_NUMBER", -1);
                    macStatusConnectionCount = intent.getIntExtra("com.talvario.extra.START_STOP_CHANGE_TAG_CONNECTION_COUNT", -1);
                    macStatusJSON = intent.getStringExtra("com.talvario.extra.START_STOP_CHANGE_TAG_STATUS_STRING");
                }
                RecordingLevel newLevel = startStopTuple.level;

                // A non-manual start must pass getNonStartReasons; any returned reason rejects it
                // with a toast. Manual starts skip this check.
                if (newLevel == RecordingLevel.HIGH && startStopTuple.method != DriveStartStopMethod.MANUAL) {
                    // check pre-requisites for driving
                    List<?> rejectReasons = BgTripUtils.getNonStartReasons(mContext);
                    if (!rejectReasons.isEmpty()) {
                        CmtService.toast(mContext, "start trip rejected: " + rejectReasons, false);
                        return;
                    }
                }

                // AUTOMATIC and TAG count as automatic methods for the manual-drive protection
                // below.
                boolean newAutoLevel = startStopTuple.method == DriveStartStopMethod.AUTOMATIC
                        || startStopTuple.method == DriveStartStopMethod.TAG;

                // An automatic stop cannot end a manually started drive. Example: a TAG stop (LOW)
                // while getStartMethod() is MANUAL returns here and the drive keeps running.
                // MANUAL, FORCED or INVALID_LOCATION stops are not blocked.
                if (newLevel == RecordingLevel.LOW
                        && newAutoLevel
                        && getStartMethod() == DriveStartStopMethod.MANUAL) {
                    CLog.i("ServiceThread", "last start was manual so not stopping");
                    return;
                }

                // Continues only when the request changes state: a start while idle or a stop
                // while recording. A start during a drive, or a stop while idle, skips to the live
                // tracking step below.
                if ((newLevel == RecordingLevel.HIGH) != isInDrive()) {

                    // Automatic starts also need an acceptable battery and a stored api key. TAG
                    // and MANUAL starts skip both checks.
                    if (newLevel == RecordingLevel.HIGH && startStopTuple.method == DriveStartStopMethod.AUTOMATIC) {
                        BatteryTuple battery = BatteryReader.read(mContext);
                        boolean batteryOkToRecordDrive = BatteryReader.isBatteryOkToRecordDrive(mContext);
                        if (!batteryOkToRecordDrive) {
                            FraudReporter.report(new FraudTuple(FraudTuple.FraudEvent.LOW_BATTERY, "" + battery.level));
                            CLog.i("ServiceThread", "aborting auto-drive start because low battery level=" + battery.level + " charging=" + battery.plugged);
                            return; // ignore auto drives if the battery level is too low
                        }
                        CLog.i("ServiceThread", "auto-drive start battery OK level=" + battery.level + " charging=" + battery.plugged
                                + " standby=" + StandbyModeManager.get(mContext).isInStandby());

                        // don't enable auto-start until you have passcoded
                        if (!passcoded) {
                            CLog.i("ServiceThread", "aborting auto-drive start because not passcoded");
                            return;
                        }
                    }

                    // The static start method is set or cleared before activateRecordingLevel,
                    // because that method reads isInDrive() to choose HIGH or LOW.
                    AnomalyChecker.clearState();
                    if (newLevel == RecordingLevel.HIGH) {
                        TelematicsManager.startTrip(startStopTuple.method);
                    } else {
                        stopTrip();
                    }
                    activateRecordingLevel(startStopTuple.method);

                    // The drive manager records the change and returns the drive id, which is put
                    // on the tuple before it is reported and forwarded.
                    String driveId = tripTracker.setRecordingLevel(newLevel, startStopTuple.method,
                            macTag, macTripNumber, macStatusConnectionCount);
                    startStopTuple.driveId = driveId;

                    CmtService.toast(mContext, (newLevel == RecordingLevel.HIGH ? "Starting " : "Stopping ")
                                    + startStopTuple.method + " trip! driveid=" + StringUtils.getShortenedString(driveId)
                                    + (startStopTuple.cannedTripIdentifier != null ? " can=" + startStopTuple.cannedTripIdentifier + " " : "")
                                    + (startStopTuple.trigger != null ? " " + startStopTuple.trigger : ""),
                            false);
                    // Runs after the drive manager update, because RECORDING is reported only when
                    // getCurrentDrive returns a drive; with none, WAITING_FOR_TRIP is reported.
                    notifyListener();

                    Intent stateChange = new Intent("com.talvario.action.RECORDING_STATE_CHANGE");
                    // The cast selects the Parcelable putExtra overload for the recording level.
                    // The tag extras are added only when a MAC address came with the request.
                    stateChange.putExtra("com.talvario.extra.RECORDING_STATE_CHANGE_DATA", (Parcelable) newLevel);
                    if (macTag != null) {
                        stateChange.putExtra("com.talvario.extra.EXTRA_RECORDING_TAG_MAC_ADDRESS",
                                macTag);
                        stateChange.putExtra("com.talvario.extra.EXTRA_RECORDING_TAG_TRIP_NUMBER",
                                macTripNumber);
                    }

                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
                    localBroadcastManager.sendBroadcast(stateChange);

                    // The tuple is reported with its drive id already set.
                    FraudReporter.report(startStopTuple);
                    // Only a TAG start pushes the tag status JSON into the engine; a missing
                    // status string is logged as an error.
                    if (startStopTuple.method == DriveStartStopMethod.TAG
                            && startStopTuple.level == RecordingLevel.HIGH) {
                        if (macStatusJSON == null) {
                            CLog.e("ServiceThread", "OOOPS! No tag status string was set in the intent!");
                        } else {
                            FilterEngineHolder.getEngine(mContext).pushJSON("tag_status", macStatusJSON);
                            CLog.i("ServiceThread", "Tag Status JSON: " + macStatusJSON);
                        }
                    }

                    // The distraction monitor is active only while recording.
                    distractionMonitor.setActive(newLevel == RecordingLevel.HIGH);

                    // On a start, fraud recording begins, battery and distraction are refreshed,
                    // and the in-trip chain and both samplers start. On a stop, the drive manager
                    // handles the tuple, the trip list is announced as hidden, the 30000 ms
                    // background timeout restarts and the samplers stop.
                    if (newLevel == RecordingLevel.HIGH) {
                        FraudReporter.beginRecording();
                        BatteryMonitor.getInstance(mContext).broadcastBatteryStatus();
                        distractionMonitor.update();
                        if (JailbreakDetector.isJailbroken()) {
                            FraudReporter.report(FraudTuple.FraudEvent.DEVICE_IS_JAILBROKEN);
                        }
                        scheduleTripCheck();
                        fastSampler.start();
                        slowSampler.start();
                    } else {
                        tripTracker.handleStartStop(startStopTuple);
                        Intent cleared = new Intent("com.talvario.action.LOCAL_TRIP_LIST_CHANGED");
                        cleared.putExtra("com.talvario.extra.LOCAL_TRIP_LIST_IS_VISIBLE", false);
                        localBroadcastManager.sendBroadcast(cleared);
                        scheduleBgTimeout(false);
                        fastSampler.stop();
                        slowSampler.stop();
                    }

                    // Any state change pulls the next heartbeat forward to 30000 ms.
                    handler.removeMessages(9001);
                    handler.sendEmptyMessageDelayed(9001, HEARTBEAT_PERIOD / 2);

                    DistractionJobService.schedule(mContext);

                    // forward the start/stop change to BgTripReceiver after changing the recording level
                    intent.setClass(mContext, BgTripReceiver.class);
                    // setClass turns the received intent object itself into an explicit broadcast
                    // to BgTripReceiver, sent through the context rather than the local manager.
                    mContext.sendBroadcast(intent);
                }

                // Reached by every authenticated request that passed the gates, including repeated
                // starts during a drive. Automatic location posting takes priority; otherwise a
                // single post is made when the start method's live tracking setting is on.
                if (isInDrive()) {
                    if (mConfig.areAutomaticLocationUpdatesEnabled()) {

                        // The configured period is divided by 1000 with integer division, so 90500
                        // becomes 90.
                        LiveTracker.get(mContext).startAutomaticallyPostingLocation(
                                handler,
                                mConfig.getAutomaticLocationPostDelayPeriod() / 1000L,
                                macTag);

                    } else if (startStopTuple.method == DriveStartStopMethod.AUTOMATIC && mConfig.isPhoneOnlyLiveTrackingEnabled()
                            || startStopTuple.method == DriveStartStopMethod.TAG && mConfig.isTagLiveTrackingEnabled()) {
                        // The condition above groups && before ||, so it means (AUTOMATIC with
                        // phone-only live tracking) or (TAG with tag live tracking).
                        LiveTracker.get(mContext).onTripStartPostLocationOnce(handler, macTag);
                    }
                }

            } else if (action.equals("com.talvario.action.CURRENT_DRIVE_LABELED")) {
                final String LABEL = "com.talvario.extra.CURRENT_DRIVE_LABEL";

                Bundle extras = intent.getExtras();
                String label = extras.getString(LABEL);
                // The label is reported as a fraud event and logged; recording state is not
                // touched.
                FraudReporter.report(new FraudTuple(FraudTuple.FraudEvent.USER_LABEL_WHILE_RECORDING, label));
                CLog.i("ServiceThread", "Current drive labelled=" + label);

            } else if (action.equals("com.talvario.action.APP_FOREGROUND")) {
                Bundle extras = intent.getExtras();
                // Only a move to the foreground acts: the device is marked not still and battery
                // status is rebroadcast.
                boolean isForeground = extras.getBoolean("com.talvario.extra.APP_FOREGROUND");
                if (isForeground) {
                    StillnessDetector.setDeviceNotStill(mContext, null, "app_fg");
                    BatteryMonitor.getInstance(mContext).broadcastBatteryStatus();
                }

            } else if (action.equals("com.talvario.action.LOG_USER_ACTION")) {
                final String USER_ACTION = "com.talvario.extra.LOG_USER_ACTION";
                Bundle extras = intent.getExtras();
                String userAction = extras.getString(USER_ACTION);
                // Only QUOTE_REQUESTED is recognised. Any other value, including a missing extra,
                // is logged as unknown.
                if (userAction != null && "QUOTE_REQUESTED".equals(userAction)) {
                    // we need to know if the user requested a quote
                    FraudReporter.report(new FraudTuple(FraudTuple.FraudEvent.QUOTE_REQUESTED));
                    CLog.i("ServiceThread", "QUOTE_REQUESTED");
                } else {
                    CLog.w("ServiceThread", "Log user action unknown=" + userAction);
                }

            } else if (action.equals("com.talvario.action.ACTION_RECORDING_SCHEDULE_CHANGED")) {
                if (lastState != null) {
                    // Resends the stored state without recomputing it, and does nothing before the
                    // first notification.
                    mListener.onStateChanged(lastState);
                }

            } else if (action.equals("com.talvario.action.ACTION_NOTIFY_LISTENER")) {
                notifyListener();

            } else if (action.equals("com.talvario.action.SERVICE_DEREGISTER")) {
                // Ends any drive and deregisters the device; see deregisterDevice2.
                deregisterDevice2();

            } else if (action.equals("com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY")) {
                // Activity recognition results always go to the phone-only detector, and to fraud
                // reporting only during a drive. Intents without a result are ignored.
                if (!mConfig.isAuthenticated()) {
                    return;
                }
                if (ActivityRecognitionResult.hasResult(intent)) {
                    ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                    UserActivity activity = UserActivity.create(result);

                    PhoneOnlyDriveDetector.getInstance(mContext).onUserActivity(activity);

                    if (isInDrive()) {
                        FraudReporter.reportUserActivity(activity);
                    }
                }

            } else if (action.equals("com.talvario.action.ACTION_TRIP_START_DETECTED")) {
                // The belief defaults to 1 when the extra is absent. Value 0 starts a phone-only
                // drive unless one is running, 1 holds the wake lock for 60000 ms and starts a GPS
                // burst, and 2 does nothing. Apart from the early return for 0 during a drive,
                // every value then restarts the background timeout with the startup delay.
                int belief = intent.getIntExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", 1);
                CLog.i("ServiceThread", "Received ACTION_TRIP_START_DETECTED, belief=" + belief);
                switch (belief) {
                    case 0:
                        if (isInDrive()) {
                            return;
                        }
                        PhoneOnlyDriveDetector.getInstance(mContext).startDrive(PhoneOnlyStartReason.BG_TRIP);
                        break;
                    case 1:
                        mWakeLock.acquire(60 * 1000L);
                        LocationManager2.getInstance(mContext).startGpsBurst(true);
                        break;
                    case 2:
                        break;
                    default:
                        CLog.e("ServiceThread", "Received ACTION_TRIP_START_DETECTED, unexpected belief=" + belief);
                        break;
                }
                scheduleBgTimeout(true);
            } else if (action.equals("action.ACTION_BATTERY_STATUS")) {
                Bundle extras = intent.getExtras();
                extras.getBoolean("extra.EXTRA_IS_RECORDING_ACTIVE");
                // The listener is re-notified so the recording state it receives is recomputed.
                notifyListener(); // force broadcast of correct recording state

            } else if (action.equals("com.talvario.action.ACTION_LIVE_TRACKING_START")) {

                // Live tracking begins here; its follow-up messages come back as codes 9013 and
                // 9014.
                LiveTracker.get(mContext).sendFirstMessage(handler, intent);

            } else if (action.equals("com.talvario.action.ACTION_STOP_SERVICE")) {

                // A forced stop happens at once. Otherwise the background timeout check runs
                // immediately and keeps the service for any of its keep-alive reasons.
                boolean forceStop = intent.getBooleanExtra("com.talvario.extra.FORCE_STOP_SERVICE", false);
                CLog.i("ServiceThread", "Received intent to stop service, force=" + forceStop);

                if (forceStop) {
                    mContext.stopSelf();
                } else {
                    // just trigger a check and only stop the service if recording is complete
                    // and the service is not foreground
                    handler.removeMessages(9012);
                    handler.sendEmptyMessage(9012);
                }
            } else if (action.equals("com.talvario.action.ACTION_BT_AUTO")) {
                // When fromIntent yields null nothing happens; otherwise the event is logged and
                // distraction state is refreshed.
                BtAutoEvent event = BtAutoEvent.fromIntent(intent);
                if (event != null) {
                    CLog.i("ServiceThread", "BtAuto " + event);
                    distractionMonitor.update();
                }
            } else if (action.equals("com.talvario.action.ACTION_SERVICE_RUNNING")) {
                // This also receives this thread's own broadcastServiceRunning(true) from
                // onLooperPrepared.
                BtScanManager.getInstance(mContext).update();

            } else {
                CLog.w("ServiceThread", "received unknown action=" + action);
            }
        }

        /**
         * Applies the side effects of the current drive state, not of its argument: HIGH whenever
         * isInDrive() is true. The method is passed only to LocationManager2.stopTrip on the LOW
         * path, and deregisterDevice2 passes null there. onDestroy calls this from outside the
         * service thread.
         */
        private void activateRecordingLevel(DriveStartStopMethod method) {
            boolean isInDrive = isInDrive();
            RecordingLevel activeRecordingLevel = null;

            if (isInDrive) {
                activeRecordingLevel = RecordingLevel.HIGH;
            } else {
                activeRecordingLevel = RecordingLevel.LOW;
            }

            if (activeRecordingLevel == RecordingLevel.HIGH) {
                // Because the wake lock is not reference counted, each call replaces the previous
                // timeout: 240000 ms while recording and 60000 ms otherwise.
                mWakeLock.acquire(4 * HEARTBEAT_PERIOD);
            } else {
                mWakeLock.acquire(HEARTBEAT_PERIOD);
            }

            // The logged rate is 1 only when recording with phone telematics logging on. When
            // recording with logging off, the engine's rate is left unchanged; on LOW it is set to
            // 0.
            int filterEngineSampleRate = 0;
            if (activeRecordingLevel == RecordingLevel.HIGH) {
                if (AppConfiguration.enablePhoneTelematicsLogging()) {
                    filterEngineSampleRate = 1;
                    FilterEngineHolder.getEngine(mContext).setRate(filterEngineSampleRate);
                }
                // Trip location tracking starts with twice the heartbeat period, matching the
                // continuation each heartbeat sends.
                LocationManager2.getInstance(mContext).startTrip(2 * HEARTBEAT_PERIOD);
            } else {
                FilterEngineHolder.getEngine(mContext).setRate(0);
                LocationManager2.getInstance(mContext).stopTrip(method);
            }
            CLog.i("ServiceThread", "activateRecordingLevelChange"
                    + " setRate=" + filterEngineSampleRate
                    + " importance=" + ServiceUtils.getAppImportance()
            );
            // The phone-only detector and an anomaly check see the new level after the wake lock
            // and location changes.
            PhoneOnlyDriveDetector.getInstance(mContext).onRecordingLevelChange(activeRecordingLevel);
            AnomalyChecker.checkNow(mContext, "start_stop");
        }

        /**
         * Last state sent to the listener. It is null until the first notifyListener, which
         * therefore always sends.
         */
        ServiceState lastState = null;

        /**
         * Builds one state in which later checks override earlier ones: recording or waiting, then
         * low battery, then standby, then the RECORDING refinements, then impact. Example: an
         * authenticated user in a drive with low battery while in standby gets STANDBY, and
         * endIfDone returning true replaces any of these with IMPACT. An unauthenticated user
         * always gets NO_AUTH.
         */
        final void notifyListener() {
            ServiceState newState = ServiceState.NO_AUTH;
            if (mConfig.isAuthenticated()) {
                if (isInDrive()) {
                    newState = ServiceState.RECORDING;
                } else {
                    newState = ServiceState.WAITING_FOR_TRIP;
                }

                if (!BatteryReader.isBatteryOkToRecordDrive(mContext)) {
                    newState = ServiceState.LOW_BATTERY;
                }

                if (StandbyModeManager.get(mContext).isInStandby()) {
                    newState = ServiceState.STANDBY;
                }

                // RECORDING survives only when a current drive exists that is a TAG or MANUAL
                // drive, or is not hidden; otherwise WAITING_FOR_TRIP is reported. Low battery or
                // standby have already replaced RECORDING before this point.
                if (newState == ServiceState.RECORDING) {
                    DriveRecord drive = tripTracker.getCurrentDrive();
                    if (drive == null) {
                        // treat like a WAITING_FOR_TRIP
                        newState = ServiceState.WAITING_FOR_TRIP;
                        CLog.e("ServiceThread", "notifyListener: trip does not exist yet");
                    } else {
                        // an automatic trip that is still waiting is reported as WAITING_FOR_TRIP
                        if (drive.startStopMethod != DriveStartStopMethod.TAG &&
                                drive.startStopMethod != DriveStartStopMethod.MANUAL &&
                                drive.hidden) {
                            newState = ServiceState.WAITING_FOR_TRIP;
                        }
                    }
                }

                if (ImpactManager.getInstance(mContext).endIfDone()) {
                    newState = ServiceState.IMPACT;
                }
            }
            // do not re-notify if the state has not changed!
            if (lastState == null || lastState != newState) {
                // also, force a change from null on startup
                lastState = newState;
                // Sent only on a change of state. Branches that must resend regardless call
                // onStateChanged(lastState) directly.
                mListener.onStateChanged(lastState);
            }
        }


        /**
         * With detection active, exactly one of the phone-only detector and the tag controller is
         * enabled, the tag controller only for DriveDetectorType.TAG. With detection inactive both
         * are disabled, and a running drive gets a FORCED stop through a local broadcast that is
         * handled later on this thread.
         */
        private void reinitializeDrivingDetector() {
            DriveDetectorType detector = mConfig.getActiveDriveDetector();
            boolean isDetectionActive = mConfig.isDriveDetectionActive();
            CLog.i("ServiceThread", "reinitializeDrivingDetector detector=" + detector
                            + " isDetectionActive=" + isDetectionActive
                            + " inDrive=" + TelematicsManager.isInDrive()
                            + " " + (mConfig.isAuthenticated() ? "AUTH" : "NOAUTH")
            );
            if (isDetectionActive) {
                if (detector == DriveDetectorType.TAG) {
                    PhoneOnlyDriveDetector.getInstance(mContext).setFlag(false);
                    TagController.getInstance(mContext).setFlag(true);
                } else {
                    PhoneOnlyDriveDetector.getInstance(mContext).setFlag(true);
                    TagController.getInstance(mContext).setFlag(false);
                }
            } else {
                if (TelematicsManager.isInDrive()) {
                    CLog.i("ServiceThread", "Stopping active trip");
                    FraudReporter.report(new FraudTuple(FraudTuple.FraudEvent.TRIP_INTERRUPTED));
                    requestStop(DriveStartStopMethod.FORCED);
                }
                PhoneOnlyDriveDetector.getInstance(mContext).setFlag(false);
                TagController.getInstance(mContext).setFlag(false);
            }
        }

        /**
         * Stops a running drive by clearing the static start method and applying the LOW level
         * directly, rather than through a START_STOP_CHANGE broadcast. It then deregisters live
         * tracking, re-reads detector settings and updates the listener.
         */
        private void deregisterDevice2() {
            CLog.i("ServiceThread", "DeregisterDevice start");
            if (TelematicsManager.isInDrive()) {
                stopTrip();
                activateRecordingLevel(null);
                CLog.i("ServiceThread", "Stopped drive");
            }

            LiveTracker.get(mContext).deregisterDevice(handler);

            reinitializeDrivingDetector();

            notifyListener();
        }

        /**
         * Runs in this order: announce not running, schedule background jobs, shut the tag
         * controller and worker down, unregister receivers, then drop all queued messages and quit
         * the looper. onDestroy calls it and then calls quit() as well.
         */
        protected final void shutdown() {
            Log.d("ServiceThread", "onDestroy");

            broadcastServiceRunning(false);
            ServiceUtils.scheduleBackgroundJobs("ServiceThread", mContext);
            TagController.shutdown();

            if (backgroundWorker != null) {
                backgroundWorker.interrupt();
                backgroundWorker.shutdown();
            }

            if (receiversRegistered) {
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
                localBroadcastManager.unregisterReceiver(localReceiver);
                mContext.unregisterReceiver(globalReceiver);
                receiversRegistered = false;
            }
            if (handler != null && handler.getLooper() != null) {
                Log.d("ServiceThread", "onDestroy: quiting looper");
                handler.removeCallbacksAndMessages(null);
                handler.getLooper().quitSafely();
            }
        }

        /** request that the service conclude any trip in progress */
        protected final void requestStop(DriveStartStopMethod method) {
            // The stop is not applied here; it is queued as a broadcast and goes through every
            // gate in the START_STOP_CHANGE branch.
            broadcastStartStop(StartStopTuple.getStop(method));
        }

        /** broadcast a start/stop tuple to be processed by this service */
        protected final void broadcastStartStop(StartStopTuple startStopTuple) {
            // Any caller's tuple goes through the same local broadcast path, so it is always
            // processed on the service thread.
            Intent stop = new Intent("com.talvario.action.START_STOP_CHANGE");
            stop.putExtra("com.talvario.extra.START_STOP_CHANGE", startStopTuple);
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
            localBroadcastManager.sendBroadcast(stop);
        }


        private void clearPendingState() {
        }

        /**
         * passcoded is evaluated once per looper start and only ever set to true.
         */
        private void checkApiKey() {
            String apiKey = Sp.get().getString("api_key", "");
            if (!apiKey.equals("")) {
                passcoded = true;
            }
        }


        /**
         * Sent with true at the end of onLooperPrepared and with false first in shutdown.
         */
        final void broadcastServiceRunning(boolean running) {
            Intent intent = new Intent("com.talvario.action.ACTION_SERVICE_RUNNING");
            intent.putExtra("com.talvario.extra.EXTRA_IS_SERVICE_RUNNING", running);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }


    }


    /**
     * initialize must come first, because onLooperPrepared reads mConfig and the drive paths use
     * mWakeLock as soon as the thread starts.
     */
    public final void onCreate() {
        mOnCreateMillis = SystemClock.elapsedRealtime();
        initialize();
        mServiceThread = new ServiceThread();
        mServiceThread.start();
    }

    private void initialize() {
        // The uncaught exception handler is installed only when a stored preference asks for it.
        if (mContext.getSharedPreferences("UncaughtExHandler_prefs", 0).getBoolean("install_on_startup", false)) {
            CMTUncaughtExceptionHandler.install();
        }

        mConfig = AppConfiguration.getConfiguration(mContext);

        CLog.init(mContext);

        mWakeLock = ((PowerManager) mContext.getSystemService(
                Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Not reference counted, so the scattered timed acquires replace each other and one
        // release in onDestroy frees the lock.
        mWakeLock.setReferenceCounted(false);

        mNotificationManager = ServiceNotificationManager.getInstance(mContext);


        // Callbacks registered on the shared filter engine; onDestroy clears them by passing
        // nulls.
        FilterEngineHolder.getEngine(mContext)
                .setListeners(
                        new DuplicateListener() {
                            @Override
                            public boolean onDuplicateEngineDetected() {
                                Log.e(TAG, "Duplicate engine thread detected.. aborting");
                                return true;
                            }
                        },
                        new EngineEventListener() {
                            @Override
                            public int onEngineEvent(int pollingRate, int vehicleSpeed) {
                                // Engine events are only logged at verbose level and acknowledged
                                // with 0.
                                Log.v(TAG, "Engine event type: " + pollingRate + " value:" + vehicleSpeed + " received.");
                                return 0;
                            }

                            @Override
                            public int onTagImpactEvent(String magnitude) {
                                CLog.i(TAG, "onTagImpactEvent****");
                                // The field is copied once so the null check and the call use the
                                // same thread. The handler check skips scheduling until
                                // onLooperPrepared has created it.
                                ServiceThread serviceThread = mServiceThread;
                                if (serviceThread != null && serviceThread.handler != null) {
                                    serviceThread.scheduleTripCheck();
                                }
                                // A failure to add impact data is logged and returned as -1;
                                // success returns 0.
                                try {
                                    ImpactManager.getInstance(mContext).addFeImpactData(magnitude);
                                } catch (Exception e) {
                                    CLog.e(TAG, "Exception caught in onImpactEvent", e);
                                    return -1;
                                }
                                return 0;
                            }

                            @Override
                            public int onPhoneImpactEvent(int status) {
                                CLog.i(TAG, "onPhoneImpactEvent " + status);
                                return 0;
                            }

                        }
                );
        // Applied once here and again on each CONFIGURATION_CHANGED broadcast.
        FilterEngineHolder.applyConfiguration(mContext);
    }

    /**
     * Exposes the loaded configuration through the public Configuration type; it is null before
     * onCreate.
     */
    public final Configuration getConfiguration() {
        return mConfig;
    }

    public final void onDestroy() {
        // A running drive is stopped here on the calling thread before the service thread shuts
        // down. The wake lock is then released, including the hold activateRecordingLevel just
        // took.
        CLog.i(TAG, "onDestroy start, ran for " + (SystemClock.elapsedRealtime() - mOnCreateMillis));
        if (TelematicsManager.isInDrive() && mServiceThread != null) {
            stopTrip();
            mServiceThread.activateRecordingLevel(DriveStartStopMethod.FORCED);
        }

        if ((mWakeLock != null) && (mWakeLock.isHeld())) {
            mWakeLock.release();
        }

        // Errors while shutting down the thread or clearing engine listeners are logged, so the
        // toast and CmtService.shutdown still run.
        try {
            if (mServiceThread != null) {
                mServiceThread.shutdown();
                mServiceThread.quit();
                mServiceThread = null;
            }
            FilterEngineHolder.getEngine(mContext).setListeners(null, null);
        } catch (Exception e) {
            CLog.e(TAG, "onDestroy", e);
        }

        CmtService.toast(mContext, "Stopped Driving Monitor", false);
        CLog.i(TAG, "onDestroy finished");
        CmtService.shutdown();
    }


    /**
     * -1 means nothing has been recorded yet, so the first memory summary and the first trim level
     * are always reported.
     */
    private int mMemoryPctAvailable = -1;
    private int mTrimMemoryLevel = -1;

    /**
     * Returns null when the available percentage is unchanged since the last call. The percentage
     * is truncated: 1536 MiB free of 4096 MiB gives 37.5, kept as 37. Sizes are logged in MiB by
     * integer division, and on an exception its message is returned instead. The stored percentage
     * is shared with onTrimMemory, so a trim callback can suppress the next heartbeat's memory
     * line and the other way round.
     */
    private String getMemorySummary() {
        try {
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            int pct = (int) (memoryInfo.availMem / (float) memoryInfo.totalMem * 100);
            if (pct == mMemoryPctAvailable) {
                return null;
            }
            mMemoryPctAvailable = pct;
            return "avail=" + (memoryInfo.availMem / (1024 * 1024))
                    + " lowMemory=" + memoryInfo.lowMemory
                    + " threshold=" + (memoryInfo.threshold / (1024 * 1024))
                    + " totalMem=" + (memoryInfo.totalMem / (1024 * 1024))
                    + " pct=" + pct;
        } catch (Exception e) {
            CLog.e(TAG, "getMemorySummary", e);
            return e.getMessage();
        }
    }


    public final void onTrimMemory(int level) {

        // A repeat of the previous level is ignored.
        if (level == mTrimMemoryLevel) {
            return;
        }
        mTrimMemoryLevel = level;

        // The summary may be null when the percentage has not changed; TRIM_MEMORY_BACKGROUND logs
        // nothing and levels not listed log a warning.
        String memory = getMemorySummary();
        switch (level) {
            default:
                CLog.w(TAG, "onTrimMemory unknown level=" + level);
                break;
            case android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                CLog.i(TAG, "onTrimMemory TRIM_MEMORY_COMPLETE " + memory);
                break;
            case android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                CLog.i(TAG, "onTrimMemory TRIM_MEMORY_MODERATE " + memory);
                break;
            case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                CLog.i(TAG, "onTrimMemory TRIM_MEMORY_RUNNING_CRITICAL " + memory);
                break;
            case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                CLog.i(TAG, "onTrimMemory TRIM_MEMORY_RUNNING_LOW " + memory);
                break;
            case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                CLog.i(TAG, "onTrimMemory TRIM_MEMORY_RUNNING_MODERATE " + memory);
                break;
            case android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                CLog.i(TAG, "onTrimMemory TRIM_MEMORY_UI_HIDDEN " + memory);
                break;
            case android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                break;
        }
    }


    /**
     * Start intents go through localReceiver, so they are posted to the service thread like local
     * broadcasts. Only intents with an action reset the background timeout clock. This needs
     * mServiceThread, which onCreate creates.
     */
    public final void onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (intent.getAction() != null)) {
            mOnStartCommandMillis = SystemClock.elapsedRealtime();
            mServiceThread.localReceiver.onReceive(mContext, intent);
        } else {
            CLog.w(TAG, "onStartCommand: " + intent);
        }
    }

    /**
     * While registered, logs each changed preference key under the SpCh tag.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener
            = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
            CLog.i("SpCh", "key " + key);
        }
    };

    private void registerPreferencesListener() {
        Sp.get(mContext).registerOnSharedPreferenceChangeListener(mPrefsListener);
    }

    private void unregisterPreferencesListener() {
        Sp.get(mContext).unregisterOnSharedPreferenceChangeListener(mPrefsListener);
    }

    /**
     * True exactly while the static start method is set; startTrip and stopTrip are its only
     * writers.
     */
    public static synchronized boolean isInDrive() {
        return _sStartStopMethod != null;
    }

    /**
     * Read by the START_STOP_CHANGE branch to keep automatic stops from ending a manual drive.
     */
    static synchronized DriveStartStopMethod getStartMethod() {
        return _sStartStopMethod;
    }

    private static synchronized void startTrip(DriveStartStopMethod method) {
        _sStartStopMethod = method;
    }

    private static synchronized void stopTrip() {
        _sStartStopMethod = null;
    }


    /**
     * Filters each transition before keeping it. Examples: after ENTER IN_VEHICLE is stored, an
     * EXIT IN_VEHICLE clears it to null; an EXIT with nothing stored is dropped; an ENTER at least
     * 60 s old is dropped and the previous value kept; a null transition clears the stored one.
     */
    public synchronized static void setLastTransition(UserActivityTransition transition) {
        // if we are storing an EXIT but the last transition was an ENTER of the same type of activity
        // then just delete the previous ENTER

        if (sLastTransition != null && transition != null
                && sLastTransition.transitionType == UserActivityTransitionType.ENTER
                && transition.transitionType == UserActivityTransitionType.EXIT
                && transition.activityType == sLastTransition.activityType) {
            sLastTransition = null;
            return;
        }

        // if the last transition was null and we are storing an EXIT then just drop the EXIT on the floor
        if (sLastTransition == null && transition != null
                && transition.transitionType == UserActivityTransitionType.EXIT) {
            return;
        }

        // if we are asked to store an ENTER transition but it is 1 minute old
        // then don't store it in the last transition
        if (transition != null && transition.ageSec >= 60L && transition.transitionType == UserActivityTransitionType.ENTER) {
            return;
        }

        sLastTransition = transition;
    }

    public synchronized static UserActivityTransition getLastTransition() {
        return sLastTransition;
    }

    /**
     * True only when the kept transition is an ENTER into IN_VEHICLE; false when nothing is
     * stored.
     */
    public synchronized static boolean isEnteredDrivingTransition() {
        if (sLastTransition == null) {
            return false;
        }

        return sLastTransition.activityType == DetectedActivityType.IN_VEHICLE
                && sLastTransition.transitionType == UserActivityTransitionType.ENTER;
    }

    /**
     * Lets other classes annotate the current dispatch; notes are kept only when called on the
     * service thread.
     */
    public static void setHandlerInfo(String msg) {
        LoopDebug.recordHandlerInfo(msg);
    }

    /**
     * Receives the looper's dispatch lines. A line starting with >>> begins a message and resets
     * the notes and clock, a line starting with <<< ends it, and any dispatch over 1000 ms is
     * logged with its start line, end line and notes.
     */
    static class MessageLogger implements Printer {
        private final List<String> handlerInfo = new ArrayList<>();

        private String lastStartMessage;
        private long lastStartMillis;

        public void recordHandlerInfo(String msg) {
            if ("CmtServiceThread".equals(Thread.currentThread().getName())) {
                // Each note is stamped with the milliseconds since the current dispatch began; a
                // note made 250 ms in reads "@250: ...".
                handlerInfo.add("@" + (SystemClock.uptimeMillis() - lastStartMillis) + ": " + msg);
            }
        }

        @Override
        public void println(String s) {
            if (s.startsWith(">>>")) {
                lastStartMessage = s;
                handlerInfo.clear();
                lastStartMillis = SystemClock.uptimeMillis();
            } else if (s.startsWith("<<<")) {
                long now = SystemClock.uptimeMillis();
                // A dispatch of exactly 1000 ms is not reported; one of 1001 ms is.
                if (now - lastStartMillis > 1000L) {
                    CLog.w("DrivewellLooper", "Long running event: " + (now - lastStartMillis) + " ms");
                    CLog.w("DrivewellLooper", lastStartMessage);
                    CLog.w("DrivewellLooper", s);
                    CLog.w("DrivewellLooper", "Handler Info: " + handlerInfo);
                }
            } else {
                // Any line without the >>> or <<< prefix is logged as unexpected.
                CLog.e("DrivewellLooper", "Unexpected msg: " + s);
            }
        }
    }

}
