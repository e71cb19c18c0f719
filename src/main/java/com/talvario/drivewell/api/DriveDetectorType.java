package com.talvario.drivewell.api;

import android.os.Parcel;
import android.os.Parcelable;

public enum DriveDetectorType implements Parcelable {
    PHONE_ONLY,
    TAG;


    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dst, int flags) {
        // Only the ordinal is written, so reordering constants changes what parceled values mean.
        // getCode, by contrast, pins the codes 0 and 1 explicitly.
        dst.writeInt(ordinal());
    }


    /**
     * obtain the drive detector corresponding to the input constant
     *
     * @param type the type of the drive detector
     * @return an enum
     */
    public static DriveDetectorType getEnum(int type) {
        // Any code other than 0 or 1 falls back to PHONE_ONLY.
        switch (type) {
            case 0: {
                return PHONE_ONLY;
            }
            case 1: {
                return TAG;
            }
        }
        return PHONE_ONLY;
    }

    /**
     * obtain the int constant corresponding to the drive detector
     *
     * @param type the type of the drive detector
     * @return an int constant
     */
    public static int getCode(DriveDetectorType type) {
        // A null type throws NullPointerException when the switch runs.
        switch (type) {
            case PHONE_ONLY: {
                return 0;
            }
            case TAG: {
                return 1;
            }
        }
        return 0;
    }


    /**
     * Recreates a {@code DriveDetectorType} from a parcel
     */

    public static final Creator<DriveDetectorType> CREATOR = new Creator<DriveDetectorType>() {
        @Override
        public final DriveDetectorType createFromParcel(Parcel in) {
            int index = in.readInt();
            // An index outside values() throws ArrayIndexOutOfBoundsException instead of falling
            // back as getEnum does.
            return DriveDetectorType.values()[index];
        }

        @Override
        public final DriveDetectorType[] newArray(int size) {
            return new DriveDetectorType[size];
        }
    };
}
