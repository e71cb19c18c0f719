package com.talvario.drivewell.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * HIGH while a drive is being recorded, LOW while waiting for one.
 */
public enum RecordingLevel implements Parcelable {
    HIGH,
    LOW;

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dst, int flags) {
        dst.writeInt(ordinal());
    }

    public static final Creator<RecordingLevel> CREATOR = new Creator<RecordingLevel>() {
        @Override
        public final RecordingLevel createFromParcel(Parcel in) {
            return RecordingLevel.values()[in.readInt()];
        }

        @Override
        public final RecordingLevel[] newArray(int size) {
            return new RecordingLevel[size];
        }
    };
}
