package com.talvario.drivewell.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How a drive was started or stopped. The codes are stored in the drive tables
 * (is_manual_start, stop_reason), so they must not change.
 */
public enum DriveStartStopMethod implements Parcelable {
    AUTOMATIC,
    MANUAL,
    TAG,
    FORCED,
    LOW_BATTERY,
    INVALID_LOCATION,
    USER_LABEL;

    public static int getDriveStartStopMethodCode(DriveStartStopMethod method) {
        switch (method) {
            case MANUAL:
                return 1;
            case TAG:
                return 2;
            case FORCED:
                return 3;
            case LOW_BATTERY:
                return 4;
            case INVALID_LOCATION:
                return 5;
            case USER_LABEL:
                return 6;
            default:
                return 0;
        }
    }

    /**
     * Unknown codes give AUTOMATIC, the meaning of a column left at 0.
     */
    public static DriveStartStopMethod getDriveStartStopMethod(int code) {
        for (DriveStartStopMethod method : values()) {
            if (getDriveStartStopMethodCode(method) == code) {
                return method;
            }
        }
        return AUTOMATIC;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dst, int flags) {
        dst.writeInt(getDriveStartStopMethodCode(this));
    }

    public static final Creator<DriveStartStopMethod> CREATOR = new Creator<DriveStartStopMethod>() {
        @Override
        public final DriveStartStopMethod createFromParcel(Parcel in) {
            return getDriveStartStopMethod(in.readInt());
        }

        @Override
        public final DriveStartStopMethod[] newArray(int size) {
            return new DriveStartStopMethod[size];
        }
    };
}
