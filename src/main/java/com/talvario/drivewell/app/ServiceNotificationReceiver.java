/*
 * Supplies this app's notification content to the inherited model receiver: getDescription maps
 * each ServiceNotificationType, plus an optional integer argument, to a NotificationDesc built
 * from localized strings, the "CMT_WARNING_CHANNEL" name, an icon picked by API level and a
 * per-type integer that differs in every case. Panic-button notifications also vibrate the device
 * and can carry cancel and send-now actions. Types and panic states it does not handle yield null.
 * It also builds the intent used to bring up the main activity.
 */
package com.talvario.drivewell.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.ServiceNotificationType;

import java.util.ArrayList;
import java.util.List;

public class ServiceNotificationReceiver extends com.talvario.drivewell.model.ServiceNotificationReceiver {

    /**
     * API level 21 and above (Lollipop) get the white material warning icon, and older releases
     * get the legacy drawable.
     */
    int getWarningIconResId() {
        final boolean lollypop = Build.VERSION.SDK_INT >= 21;
        int id = lollypop ? R.drawable.ic_warning_white_48dp : R.drawable.service_warning;
        return id;
    }

    /**
     * Picks the status-bar icon by the same API-level test. Only the standby notification uses it
     * in place of the warning icon.
     */
    int getServiceIconResId() {
        final boolean lollypop = Build.VERSION.SDK_INT >= 21;
        int id = lollypop ? R.drawable.noti_bar_lollipop : R.drawable.noti_bar_4;
        return id;
    }

    @Override
    public Intent getStartMainActivityIntent() {
        // The action string is built from the runtime package name, so it matches the filter of
        // whichever package the app is installed under. SINGLE_TOP reuses an instance already on
        // top of the task instead of stacking a new one.
        final Intent intent = new Intent(getContext().getPackageName() + ".action.START_MAIN_ACTIVITY");
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    protected NotificationDesc getDescription(ServiceNotificationType snt, Integer arg) {
        // Many messages are format strings whose single placeholder is filled with this service
        // name.
        String serviceName = getContext().getString(R.string.service_name);
        String text;
        int id = getWarningIconResId();

        switch (snt) {
            case GPS_PERMISSION:
                return new NotificationDesc(getContext().getString(R.string.gps_permission_required),
                        String.format(getContext().getString(R.string.service_requires_gps), serviceName),
                        null, "CMT_WARNING_CHANNEL", id, true, 19038);
            case GPS:
                return new NotificationDesc(getContext().getString(R.string.location_service_required),
                        String.format(getContext().getString(R.string.service_requires_gps), serviceName),
                        null, "CMT_WARNING_CHANNEL", id, true, 19031);
            case NETLOC:
                return new NotificationDesc(getContext().getString(R.string.location_service_required),
                        String.format(getContext().getString(R.string.service_requires_netloc), serviceName),
                        null, "CMT_WARNING_CHANNEL", id, true, 19030);
            case GOOGLE_PLAY_SERVICE: {
                // An arg of exactly 1 selects the "suspended" title. A null arg or any other value
                // selects the "failure" title, and the message text is the same for both.
                final int rid = (arg != null && arg == 1) ?
                        R.string.google_play_services_title_suspended : R.string.google_play_services_title_failure;
                String title = getContext().getString(rid);
                return new NotificationDesc(title,
                        getContext().getString(R.string.google_play_services_message),
                        null, "CMT_WARNING_CHANNEL", id, true, 19032);
            }
            case BTLE_DISABLED:
                return new NotificationDesc(getContext().getString(R.string.btle_required),
                        String.format(getContext().getString(R.string.service_requires_btle), serviceName),
                        null, "CMT_WARNING_CHANNEL", id, true, 19035);
            case GPS_FAILURE:
                return new NotificationDesc(getContext().getString(R.string.location_service_error_title),
                        getContext().getString(R.string.location_service_error_content),
                        null, "CMT_WARNING_CHANNEL", id, true, 19036);
            case LOW_BATTERY_GPS_DISABLED:
                return new NotificationDesc(getContext().getString(R.string.service_name),
                        getContext().getString(R.string.gps_disabled_trip_start_low_battery),
                        null, "CMT_WARNING_CHANNEL", id, true, 19042);
            case STANDBY_MODE:
                // arg is read as minutes and turned into whole hours by integer division. For
                // example, 150 gives 2 and the plural text "2", 90 gives 1 and the singular text,
                // and 30 gives 0 and the plural text. With no arg, a generic standby text is
                // shown.
                if (arg != null) {
                    int minutes = arg;
                    int hours = minutes / 60;
                    int resid = hours != 1 ? R.string.service_notification_standby_for_x_hours : R.string.service_notification_standby_for_1_hour;
                    String hs = hours + "";
                    text = String.format(getContext().getString(resid), hs);
                } else {
                    text = getContext().getString(R.string.service_notification_standby);
                }
                return new NotificationDesc(serviceName, text, null, "CMT_WARNING_CHANNEL",
                        getServiceIconResId(), true, 19040);
            case POWER_SAVE_MODE:
                return new NotificationDesc(getContext().getString(R.string.power_save_disabled_required),
                        String.format(getContext().getString(R.string.service_requires_power_save_disabled), serviceName),
                        null, "CMT_WARNING_CHANNEL", id, true, 19045);

            case PANIC_BUTTON: {
                String title = getContext().getString(R.string.panic_button_title);
                List<NotificationCompat.Action> actions = new ArrayList<>();
                // arg selects the panic state: 0 is start, 4 is a delayed start, 2 is test
                // activation and 1 is sent. Any other value returns null, so no notification is
                // described.
                switch (arg) {
                    case 0:
                        text = getContext().getString(R.string.panic_button_start);
                        vibrate();
                        break;
                    case 4:
                        // The configured delay is divided by 1000 with integer truncation, so a
                        // value of 10000 is shown as 10.
                        text = String.format(getContext().getString(R.string.panic_button_start_delayed),
                                getConfiguration().getPanicButtonDelayBeforeSending() / 1000);
                        {
                            // Both broadcasts use request code 0 but different actions, so they
                            // stay two separate PendingIntents. FLAG_UPDATE_CURRENT refreshes an
                            // existing one, and setPackage keeps delivery inside this app's
                            // package.
                            PendingIntent intentActionCancel = PendingIntent.getBroadcast(getContext(), 0, new Intent("com.talvario.action.ACTION_CANCEL_PANIC").setPackage(getContext().getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
                            actions.add(new NotificationCompat.Action.Builder(R.drawable.ic_not_interested_black_24dp,
                                    getContext().getString(R.string.panic_button_cancel) ,intentActionCancel).build());
                            PendingIntent intentActionSend = PendingIntent.getBroadcast(getContext(), 0, new Intent("com.talvario.action.ACTION_START_PANIC").setPackage(getContext().getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
                            actions.add(new NotificationCompat.Action.Builder(R.drawable.ic_alarm_black_24dp,
                                    getContext().getString(R.string.panic_button_send_now) ,intentActionSend).build());
                        }

                        vibrate();
                        break;
                    case 2:
                        text = getContext().getString(R.string.panic_button_test_activate);
                        vibrate();
                        break;
                    case 1:
                        text = getContext().getString(R.string.panic_button_send_ok);
                        vibrate();
                        break;
                    default:
                        return null;
                }
                // Maximum priority is applied only to panic notifications. actions stays empty
                // except in the delayed-start state.
                NotificationDesc nd = new NotificationDesc(title, text, null, "CMT_WARNING_CHANNEL", id, true, 19037);
                nd.priority = NotificationCompat.PRIORITY_MAX;
                nd.actions = actions;
                return nd;
            }
        }
        return null;
    }

    /**
     * A single 1500 ms vibration, triggered from each handled panic state.
     */
    void vibrate() {
        Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(1500);

    }
}
