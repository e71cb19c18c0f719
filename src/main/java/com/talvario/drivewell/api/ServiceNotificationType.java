package com.talvario.drivewell.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Warnings the service asks the app to show (extra EXTRA_WARNING_NOTIFICATION_TYPE).
 */
public enum ServiceNotificationType implements Parcelable {
    GPS_PERMISSION,
    GPS,
    NETLOC,
    GOOGLE_PLAY_SERVICE,
    BTLE_DISABLED,
    SVR_ALERT,
    PANIC_BUTTON,
    STANDBY_MODE,
    POWER_SAVE_MODE,
    BTLE_TAG_IMPACT_ALERT,
    LOW_BATTERY_GPS_DISABLED,
    GPS_FAILURE;

    /**
     * Warnings about the phone's state are re-sent while it lasts, so repeats are suppressed;
     * events (alerts, panic, standby) are shown each time.
     */
    public static boolean shouldSuppressRepeats(ServiceNotificationType type) {
        switch (type) {
            case SVR_ALERT:
            case PANIC_BUTTON:
            case STANDBY_MODE:
            case BTLE_TAG_IMPACT_ALERT:
                return false;
            default:
                return true;
        }
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dst, int flags) {
        dst.writeInt(ordinal());
    }

    public static final Creator<ServiceNotificationType> CREATOR = new Creator<ServiceNotificationType>() {
        @Override
        public final ServiceNotificationType createFromParcel(Parcel in) {
            return ServiceNotificationType.values()[in.readInt()];
        }

        @Override
        public final ServiceNotificationType[] newArray(int size) {
            return new ServiceNotificationType[size];
        }
    };
}
