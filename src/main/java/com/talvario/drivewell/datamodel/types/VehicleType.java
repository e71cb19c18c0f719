package com.talvario.drivewell.datamodel.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The kind of vehicle; the code is stored in the vehicles table.
 */
public enum VehicleType implements Parcelable {
    CAR;

    /**
     * Unknown codes give CAR.
     */
    public static VehicleType getVehicleType(int code) {
        for (VehicleType type : values()) {
            if (type.ordinal() == code) {
                return type;
            }
        }
        return CAR;
    }

    /**
     * A missing type is stored as CAR.
     */
    public static int getVehicleTypeCode(VehicleType type) {
        return type == null ? CAR.ordinal() : type.ordinal();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dst, int flags) {
        dst.writeInt(ordinal());
    }

    public static final Creator<VehicleType> CREATOR = new Creator<VehicleType>() {
        @Override
        public final VehicleType createFromParcel(Parcel in) {
            return getVehicleType(in.readInt());
        }

        @Override
        public final VehicleType[] newArray(int size) {
            return new VehicleType[size];
        }
    };
}
