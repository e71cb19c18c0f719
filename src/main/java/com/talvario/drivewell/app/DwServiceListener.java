/*
 * Supplies the notifications for the recording service, derived from its ServiceState. On API 26
 * and up the constructor first creates the notification channels that later notifications post to.
 * getNotification maps a state to a message, while getFleetNotification adds schedule-based
 * on-duty and off-duty text with a formatted end time. Both build through one private builder that
 * sets the service channel, the icon chosen by API level, and a tap intent that opens the main
 * activity.
 */
package com.talvario.drivewell.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.CmtServiceListener;
import com.talvario.drivewell.api.ServiceState;
import com.talvario.drivewell.common.FleetSchedule;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.fleet.FleetScheduleManager;

import java.text.DateFormat;
import java.util.Date;

import org.joda.time.Hours;
import org.joda.time.LocalDateTime;

public class DwServiceListener extends CmtServiceListener {
    private static final String TAG = "DwServiceListener";

    public DwServiceListener(CmtService cmtService) {
        super(cmtService);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels must exist before any notification is posted on API 26+; older versions
            // have no channels.
            setupNotificationChannels();
        }
    }

    @RequiresApi(26)
    void setupNotificationChannels() {
        NotificationManager mNotificationManager =
                (NotificationManager) cmtService.getSystemService(Context.NOTIFICATION_SERVICE);
        String id = DwService.NOTIFICATION_CHANNEL_SERVICE;
        CharSequence name = cmtService.getString(R.string.service_channel_name);
        String description = cmtService.getString(R.string.service_channel_description);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        // Creating a channel whose id already exists does not duplicate it, so building the
        // listener again is harmless.
        mNotificationManager.createNotificationChannel(channel);
        // The warning channel uses high importance and has no description.
        mNotificationManager.createNotificationChannel(new NotificationChannel(ServiceNotificationReceiver.CMT_WARNING_CHANNEL,
                cmtService.getString(R.string.warning_channel_name), NotificationManager.IMPORTANCE_HIGH));
    }

    @Override
    public void onStateChanged(ServiceState state) {
        super.onStateChanged(state);
        CLog.v(TAG, "onStateChanged "+state);
    }

    @Override
    public Notification getNotification(ServiceState state) {
        // Any state not listed below, such as WAITING_FOR_TRIP, keeps the waiting-for-trip text;
        // IMPACT reuses the recording text.
        int resId_message = R.string.service_notification_waiting_for_trip;
        switch(state) {
            case STANDBY: resId_message = R.string.service_notification_standby; break;
            case RECORDING: resId_message = R.string.service_notification_recording; break;
            case IMPACT: resId_message = R.string.service_notification_recording; break;
            case LOW_BATTERY: resId_message = R.string.service_notification_low_battery; break;
        }
        String title = getResourceString(R.string.service_name);
        String message = getResourceString(resId_message);
        Notification n = getNotification(title, message);
        return n;
    }

    @Override
    public Notification getFleetNotification(ServiceState state) {
        // IMPACT is not listed here, so in fleet mode it shows the waiting-for-trip text.
        int resId_message = R.string.service_notification_waiting_for_trip;
        switch(state) {
            case STANDBY: resId_message = R.string.service_notification_standby; break;
            case RECORDING: resId_message = R.string.service_notification_recording; break;
            case LOW_BATTERY: resId_message = R.string.service_notification_low_battery; break;
            case WAITING_FOR_TRIP: {
                FleetScheduleManager fsm = FleetScheduleManager.get(cmtService);
                FleetSchedule fs = fsm.getSchedule();
                if (fs != null && fs.endTime != null) {
                    CLog.v(DwServiceListener.TAG, "fleet waiting for trip: " + fs);
                    // inStandby selects the off-duty text, otherwise on-duty; both messages take
                    // the schedule's formatted end time as a format argument.
                    if (fs.inStandby) {
                        resId_message = R.string.service_notification_fleet_off_duty;
                    } else {
                        resId_message = R.string.service_notification_fleet_on_duty;
                    }
                    String formattedTime = (String) getFormattedTime(fs.endTime);
                    String message = String.format(getResourceString(resId_message), formattedTime);
                    String title = String.format(getResourceString(R.string.service_name_fleet), getResourceString(R.string.service_name));
                    Notification n = getNotification(title, message);
                    return n;
                }
                // No schedule at all means permanently on duty; a schedule without an end time
                // matches neither branch and falls to the waiting-for-trip text below.
                if (fs == null) {
                    Notification n;
                    String message = cmtService.getString(R.string.service_notification_fleet_on_duty_permanent);
                    String title = String.format(getResourceString(R.string.service_name_fleet), getResourceString(R.string.service_name));
                    CLog.v(DwServiceListener.TAG, "fleet waiting for trip, no schedule");
                    n = getNotification(title, message);
                    return n;
                }
            }
        }
        String message = getResourceString(resId_message);
        // The fleet title is a format string that takes the plain service name.
        String title = String.format(getResourceString(R.string.service_name_fleet), getResourceString(R.string.service_name));
        Notification n = getNotification(title, message);
        return n;
    }

    String getResourceString(int resId) {
        String value = cmtService.getString(resId);
        return value;
    }

    private Notification getNotification(String title, String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(cmtService, DwService.NOTIFICATION_CHANNEL_SERVICE)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(getNotificationIcon())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        PendingIntent pi = getNotificationStartIntent();
        builder.setContentIntent(pi);
        Notification n = builder.build();
        return n;
    }

    private PendingIntent getNotificationStartIntent() {
        Intent launchIntent = new Intent(cmtService.getPackageName() + ".action.START_MAIN_ACTIVITY");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(cmtService);
        stackBuilder.addNextIntent(launchIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, updated in place.
        PendingIntent pi = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        return pi;
    }


    @Override
    public int getNotificationId() {
        String strId = getResourceString(R.string.notification_id);
        // The id is stored as a string resource; a non-numeric value throws NumberFormatException
        // here.
        int nId = Integer.parseInt(strId);
        return nId;
    }

    int getNotificationIcon() {
        // API 21 and up get the white status bar icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        int iconId;
        if (useWhiteIcon) {
            iconId = R.drawable.noti_bar_lollipop;
        } else {
            iconId = R.drawable.noti_bar_4;
        }
        return iconId;
    }

    private CharSequence getFormattedTime(Date endTime) {
        if (endTime == null) {
            // The only caller passes a non-null end time, so this dash is unused on that path.
            return "-";
        }
        LocalDateTime now = new LocalDateTime();
        LocalDateTime end = new LocalDateTime(endTime.getTime());
        // hoursBetween(now, end) is positive when end is in the future, so only an end less than
        // 24 hours ahead counts as under 24 hours. For example, end 09:30 and now 08:00 gives 1
        // hour, and the hour 9 is under 12, so only the time is shown. An end at 14:00 shows date
        // and time.
        Hours hours = Hours.hoursBetween(now, end);
        // An end in the past also passes: ended 3 hours ago at 07:00 gives -3 hours, and hour 7 is
        // under 12, so only the time is shown.
        boolean showHoursOnly = hours.getHours() < 24;
        if (showHoursOnly && end.hourOfDay().get() < 12) {
            return DateFormat.getTimeInstance(DateFormat.SHORT).format(endTime);
        }
        else {
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(endTime);
        }
    }
}
