/*
 * Receives broadcasts that ask for a service warning to be shown or removed, and turns them into
 * system notifications. onReceive caches the application context, configuration and
 * NotificationManager, reads the type, optional text detail, optional int code and display flag
 * from the extras, then calls display or cancel. display asks the subclass for a NotificationDesc
 * and builds the notification from it, attaching a tap action chosen per type. cancel maps the
 * type to one of the fixed ids below. display, cancel and onDestroy all use fields that onReceive
 * sets, so they need it to have run first.
 */
package com.talvario.drivewell.model;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;

import java.util.List;

public abstract class ServiceNotificationReceiver extends BroadcastReceiver {
	public static final String CMT_WARNING_CHANNEL = "CMT_WARNING_CHANNEL";

	public static final String TAG ="ServiceNotificationReceiver";
	Context mContext;
	Configuration mConfig;
	NotificationManager mNotificationManager;

	/**
	 * Set in onReceive from the platform version; no shown code reads it.
	 */
	boolean useExpandedText;

	/**
	 * Fixed notification ids used by cancel; a subclass's NotificationDesc.id must use the same
	 * value for a type, or cancel will not remove what display showed.
	 */
	public final int GOOGLE_LOCATION_ENABLED_NOTIFICATION_ID = 19030;
	public final int GPS_ENABLED_NOTIFICATION_ID = 19031;
	public final int GOOGLE_PLAY_ENABLED_NOTIFICATION_ID = 19032;
	public final int INACTIVE_BTLE_TAG_FOUND_ID = 19033;
	public final int BTLE_TAG_IMPACT_ALERT_ID = 19034;
	public final int BTLE_DISABLED_NOTIFICATION_ID = 19035;
	public final int GPS_ERROR_NOTIFICATION_ID = 19036;
	public final int PANIC_BUTTON_NOTIFICATION_ID = 19037;
	public final int GPS_PERMISSION_NOTIFICATION_ID = 19038;
	public final int SVR_NOTIFICATION_ID = 19039;
	public final int STANDBY_MODE_NOTIFICATION_ID = 19040;
	public final int LOW_BATTERY_GPS_DISABLED_ID = 19042;
	public final int ACCEL_ERROR_NOTIFICATION_ID = 19043;
	public final int GYRO_ERROR_NOTIFICATION_ID = 19044;
	public final int POWER_SAVE_MODE_ID = 19045;


	public Context getContext() {
		return mContext;
	}

	public Configuration getConfiguration() {
		return mConfig;
	}

	public void onReceive(Context context, Intent intent) {
		CmtService.init(context, TAG, intent);
		mContext = context.getApplicationContext();
		mConfig = AppConfiguration.getConfiguration(mContext);
		mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		useExpandedText = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

		Bundle extras = intent.getExtras();

		ServiceNotificationType type = extras.getParcelable("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_TYPE");
		String detail = extras.getString("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_EXTRA", null);
		// The code stays null when the int extra is absent, so subclasses can tell "no code" apart
		// from a code of 0.
		Integer code = null;
		if (extras.containsKey("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_INT_EXTRA")) {
			code = extras.getInt("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_INT_EXTRA");
		}
		// getBoolean yields false when the flag is missing, so a broadcast without it cancels.
		boolean display = extras.getBoolean("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_DISPLAY");

		if (display) {
			display(type, code, detail);
		} else {
			cancel(type);
		}
	}

	public abstract Intent getStartMainActivityIntent();

	public void onDestroy() {
		// Removes every notification this app has posted, not only the ones from this receiver.
		mNotificationManager.cancelAll();
	}

	public void display(ServiceNotificationType type, Integer code, String detail) {
		LocationManager locationManager = (LocationManager)mContext.getSystemService(mContext.LOCATION_SERVICE);
		if (type==ServiceNotificationType.NETLOC && (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
				!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) return;	// NETLOC is shown only with fine location granted and GPS enabled

		NotificationCompat.Builder builder;
		ServiceNotificationReceiver.NotificationDesc desc = getDescription(type, code);
		// A null description from the subclass means the type and code are not shown; the request
		// is only logged.
		if (desc==null) {
			CLog.i(TAG, "dropping display type=" + type + " code=" + code + " detail=" + detail);
			return;
		}
		PendingIntent pi = getPendingIntent(type);
		builder = getBuilder(desc, pi, detail);
		CLog.i(TAG, "display type=" + type + " id=" + desc.id + " detail=" + detail);
		// Notifying with the same id replaces an existing notification, so a repeated warning
		// updates it instead of stacking.
		mNotificationManager.notify(desc.id, builder.build());
	}

	private NotificationCompat.Builder getBuilder(NotificationDesc desc, android.app.PendingIntent pi, String detail) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, desc.channel);
		builder.setSmallIcon(desc.icon);
		builder.setContentTitle(desc.title);

		// The detail is appended after a colon, for example content "GPS is off" with detail "weak
		// signal" gives "GPS is off: weak signal".
		String text = desc.content;
		if (detail!=null) text+=": "+detail;
		builder.setContentText(text);

		// The subtext is shown only in the expanded view through BigTextStyle; without it the
		// notification has no big text.
		if (desc.subtext!=null) builder.setStyle(new NotificationCompat.BigTextStyle().bigText(desc.subtext));

		if (pi!=null) {
			builder.setContentIntent(pi);
		}
		builder.setAutoCancel(desc.isAutoCancel);
		builder.setPriority(desc.priority);

		// actions is a public field a subclass may fill after building the description; null means
		// no buttons.
		if (desc.actions!=null) {
			for (NotificationCompat.Action action : desc.actions) {
				builder.addAction(action);
			}
		}
		return builder;
	}

	private PendingIntent getPendingIntent(ServiceNotificationType type) {
		Intent i = null;
		switch(type) {
			// The main activity is opened only while fine location is still missing; once granted,
			// the notification has no tap action.
			case GPS_PERMISSION:
				if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) !=
						PackageManager.PERMISSION_GRANTED) {
					i = getStartMainActivityIntent();
				}
				break;

			case GPS:
				i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				break;

			case NETLOC:
			case GOOGLE_PLAY_SERVICE:
				// NETLOC and the Play services warning both open the store page for the Google
				// Play services package.
				i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
				break;

			case BTLE_DISABLED:
				i = new Intent(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
				break;

			case SVR_ALERT:
			case PANIC_BUTTON:
				i = getStartMainActivityIntent();
				break;

			case STANDBY_MODE:
				i = getStartMainActivityIntent();
				break;

			case POWER_SAVE_MODE:
				i = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
				break;

			// Types with no case here get no content intent, so tapping them does nothing beyond
			// auto-cancel.
			default:
				break;
		}

		PendingIntent result = null;
		// Every PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT, so intents that match
		// under Intent.filterEquals share one PendingIntent and the newest extras replace older
		// ones.
		if (i!=null) result = PendingIntent.getActivity(mContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		return result;
	}


	public void cancel(ServiceNotificationType type) {
		// Types without a case keep id 0, and nothing is canceled for them.
		int id = 0;
		switch(type) {
			case GPS_PERMISSION:
				id = GPS_PERMISSION_NOTIFICATION_ID;
				break;
			case GPS:
				id = GPS_ENABLED_NOTIFICATION_ID;
				break;
			case NETLOC:
				id = GOOGLE_LOCATION_ENABLED_NOTIFICATION_ID;
				break;
			case GOOGLE_PLAY_SERVICE:
				id = GOOGLE_PLAY_ENABLED_NOTIFICATION_ID;
				break;
			case BTLE_DISABLED:
				id = BTLE_DISABLED_NOTIFICATION_ID;
				break;
			case PANIC_BUTTON:
				id = PANIC_BUTTON_NOTIFICATION_ID;
				break;

			case STANDBY_MODE:
				id = STANDBY_MODE_NOTIFICATION_ID;
				break;

			case BTLE_TAG_IMPACT_ALERT:
				id = BTLE_TAG_IMPACT_ALERT_ID;
				break;

			case POWER_SAVE_MODE:
				id = POWER_SAVE_MODE_ID;
				break;

			case LOW_BATTERY_GPS_DISABLED:
				id = LOW_BATTERY_GPS_DISABLED_ID;
				break;

			default:
				break;
		}
		if (id>0) {
			mNotificationManager.cancel(id);
		}
	}

	protected abstract NotificationDesc getDescription(ServiceNotificationType type, Integer code);

	/**
	 * Holds what display needs to build one notification; the constructor fixes the text, channel,
	 * icon, id and auto-cancel, while actions and priority may be changed afterwards.
	 */
	public class NotificationDesc {

		public final String title;
		public final String content;
		public final String subtext;
		public final String channel;
		public final int icon;
		public final int id;
		public final boolean isAutoCancel;


		public NotificationDesc(@NonNull String title, @NonNull String content, String subtext, @NonNull String channel, int icon, boolean isAutoCancel, int id) {
			this.title = title;
			this.content = content;
			this.subtext = subtext;
			this.channel = channel;
			this.icon = icon;
			this.isAutoCancel = isAutoCancel;
			this.id = id;
		}

		public List<NotificationCompat.Action> actions;

		/**
		 * Used by getBuilder for every notification unless the subclass overrides it.
		 */
		public int priority = NotificationCompat.PRIORITY_DEFAULT;
	}

}
