package com.talvario.drivewell.model.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The kind of a scored event on a trip map. The codes are those of a drive's event_type.
 */
public enum MapEventType implements Parcelable {
    HARD_BRAKE(1),
    HARD_ACCEL(2),
    HARD_TURN(3),
    SPEEDING(4),
    PHONE_MOVED(5);

    private final int mCode;

    MapEventType(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    /**
     * Unknown codes give null.
     */
    public static MapEventType fromCode(int code) {
        for (MapEventType type : values()) {
            if (type.mCode == code) {
                return type;
            }
        }
        return null;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dst, int flags) {
        dst.writeInt(ordinal());
    }

    public static final Creator<MapEventType> CREATOR = new Creator<MapEventType>() {
        @Override
        public final MapEventType createFromParcel(Parcel in) {
            return MapEventType.values()[in.readInt()];
        }

        @Override
        public final MapEventType[] newArray(int size) {
            return new MapEventType[size];
        }
    };
}
