/*
 * Reads the stored recording-schedule JSON from shared preferences, picks the standby period that
 * applies now, and caches it in a singleton that is loaded on first use. isOffDuty and getSchedule
 * serve the cached value. updateSchedule re-reads the schedule and, only when it changed, re-arms
 * an elapsed-realtime alarm for 5 seconds after the current period ends, broadcasts the new
 * schedule locally, and wakes AutoStartReceiver when not in standby. deregisterDevice drops the
 * cache and cancels the alarm so the next call reloads from preferences. Users who are not fleet
 * users get no schedule and always count as off duty.
 */
package com.talvario.drivewell.service.fleet;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.common.FleetSchedule;
import com.talvario.drivewell.common.RecordingSchedule;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.AutoStartReceiver;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Date;

/**
 * Manages user's fleet schedule : alarms and broadcast notification
 * It gets schedule from shared pref, sets an alarm to FleetScheduleReceiver for the end of the current period and
 * broadcasts the schedule when it changes
 *
 * Used by fleet users only
 *
 */
public class FleetScheduleManager{

    private static final String TAG = "FleetScheduleManager";
    private final Context mContext;
    private final AlarmManager mAlarmManager;
    private final AppConfiguration mConfig;

    private FleetSchedule mSchedule;
    private static FleetScheduleManager sFleetScheduleManager;
    /**
     * Set once a load has been tried, even when it gave a null schedule, so a missing JSON is not
     * re-read until updateSchedule or deregisterDevice.
     */
    private boolean initialized = false;

    private FleetScheduleManager(Context context){
        mContext = context.getApplicationContext();
        mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(mAlarmManager==null){
            CLog.e(TAG, "Alarm manager does not exist");
        }
        mConfig = AppConfiguration.getConfiguration(context);
    }

    /**
     * The first caller's context builds the instance; contexts passed on later calls are ignored.
     */
    public static synchronized FleetScheduleManager get(Context context) {
        if(sFleetScheduleManager ==null){
            sFleetScheduleManager = new FleetScheduleManager(context);
        }
        return sFleetScheduleManager;
    }

    /**
     * if offduty, should set recording schedule off
     */
    public synchronized boolean isOffDuty(){
        //if not fleet user, assume it is off duty
        if(!mConfig.isFleetUser()){
            return true;
        }
        initialize();
        // Null means no stored JSON or a parse failure; reporting on duty here keeps recording
        // from being switched off on an error.
        if(mSchedule==null){
            //error case that schedule is not retrieved
            return false;
        }else{
            return mSchedule.inStandby;
        }
    }

    public synchronized FleetSchedule getSchedule() {
        if(!mConfig.isFleetUser()){
            return null;
        }
        initialize();
        return mSchedule;
    }

    private void initialize() {
        if(!initialized) {
            mSchedule = getCurrentSchedule(Clock.now());
            initialized = true;
        }
    }

    /**
     * The previous alarm is cancelled first, so a schedule with no end time (no standby left)
     * leaves no alarm at all.
     */
    private void setAlarm() {
        PendingIntent pendingIntent = getPendingIntent();
        mAlarmManager.cancel(pendingIntent);

        if(mSchedule==null || mSchedule.endTime==null){
            return;
        }
        long now = Clock.now();
        // Example: endTime 10:00:00 and now 09:59:00 give 60000 + 5000 = 65000 ms; the value is
        // negative only when the end lies more than 5 s in the past.
        long trigger = mSchedule.endTime.getTime()-now+5000;
        if(trigger < 0) {
            CLog.w(TAG, "Cannot set alarm in the past "+trigger);
            return;
        }
        // The delay is turned into an elapsed-realtime deadline, so wall-clock changes do not move
        // it.
        long offset = SystemClock.elapsedRealtime() + trigger;
        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME, offset, pendingIntent);
    }

    private PendingIntent getPendingIntent(){
        // Built the same way on every call (same component, action and request code 0), so the
        // result matches the armed alarm when passed to cancel.
        Intent intent = new Intent(mContext, FleetScheduleReceiver.class);
        intent.setAction("com.talvario.fleet.action.ACTION_RECORDING_SCHEDULE_PERIOD_ENDED");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        return pendingIntent;
    }

    /**
     * Walks the standby periods in list order. It returns (true, end) for the first period
     * containing now, or (false, start) for the first one still ahead. Example: periods 08-09 and
     * 12-13 with now 10:00 skip the first and return (false, 12:00). When now equals a start or
     * end exactly, that period is skipped. Any exception while parsing or iterating returns null.
     */
    private FleetSchedule getCurrentSchedule(long now) {
        FleetSchedule schedule = null;
        String json = Sp.get().getString("RECORDING_SCHEDULE_JSON", null);
        if(json==null){
            return schedule;
        }
        try {
            Gson gson = CmtService.getGson();
            RecordingSchedule recordingSchedule= gson.fromJson(json, new TypeToken<RecordingSchedule>() {}.getType());

            Date nowDate = new Date(now);
            for(RecordingSchedule.StandbyTime time : recordingSchedule.standbyTime){
                //standby
                if(nowDate.after(time.start) && nowDate.before(time.end)){
                    schedule = new FleetSchedule(true, time.end);
                    return schedule;
                }
                //wait for next standby period
                else if(nowDate.before(time.start)){
                    schedule = new FleetSchedule(false, time.start);
                    return schedule;
                }
            }
            //if no standby period is left
            schedule = new FleetSchedule(false, null);
            return schedule;
        }
        catch (Exception e) {
            CLog.e(TAG, "getCurrentSchedule", e);
        }
        return schedule;
    }


    /**
     * Handle message saying schedule has changed
     */
    synchronized void updateSchedule(Context context) {
        FleetSchedule old = mSchedule;
        mSchedule = getCurrentSchedule(Clock.now());
        // Nothing happens when both the old and new schedules are null or equal; the alarm,
        // broadcast and wake-up run only on a change.
        if((old==null && mSchedule!=null) || (old!=null && !old.equals(mSchedule))){
            //reset alarm
            setAlarm();

            // broadcast schedule
            LocalBroadcastManager.getInstance(context).sendBroadcast(FleetSchedule.toIntent(mSchedule));

            // The lock is re-entered here. The wake-up also fires when the new schedule is null,
            // because isOffDuty returns false in that case.
            if(!isOffDuty()) {
                CLog.i(TAG, "waking Service because standby ended");
                Intent intent = new Intent(context, AutoStartReceiver.class);
                intent.setAction("com.talvario.fleet.action.ACTION_RECORDING_SCHEDULE_PERIOD_ENDED");
                context.sendBroadcast(intent);
            }
        }
    }

    public synchronized void deregisterDevice(){
        mSchedule = null;
        // Clearing the flag makes the next getter reload from preferences.
        initialized=false;
        mAlarmManager.cancel(getPendingIntent());
    }
}
