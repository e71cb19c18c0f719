package com.talvario.drivewell.datamodel.util;

import android.os.Parcel;

import java.util.Date;

/**
 * Parcel helpers for the types Parcel has no method for. A date is written as a presence flag
 * and its time, so null survives the round trip.
 */
public final class ParcelUtils {

    private ParcelUtils() {
    }

    public static void writeBoolean(Parcel parcel, boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }

    public static boolean readBoolean(Parcel parcel) {
        return parcel.readInt() != 0;
    }

    public static void writeDate(Parcel parcel, Date date) {
        writeBoolean(parcel, date != null);
        if (date != null) {
            parcel.writeLong(date.getTime());
        }
    }

    public static Date readDate(Parcel parcel) {
        return readBoolean(parcel) ? new Date(parcel.readLong()) : null;
    }
}
