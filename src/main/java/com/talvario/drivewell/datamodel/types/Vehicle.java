/*
 * Holds one vehicle's identity, description, tag link and policy dates, and lets Android pass it
 * between components as a Parcelable. writeToParcel flattens the fields in a fixed order, and the
 * Parcel constructor, reached through CREATOR, reads them back in exactly that order, so the two
 * must change together. The identifier, the tag fields and the three dates are final and set only
 * by a constructor, while the descriptive fields are public and mutable. equals and hashCode both
 * cover all twenty fields.
 */
package com.talvario.drivewell.datamodel.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.drivewell.datamodel.util.ParcelUtils;

import java.util.Date;

public class Vehicle implements android.os.Parcelable
{
    public final long shortVehicleId; // read-only
    /**
     * Android looks up this static CREATOR to rebuild Vehicles from a Parcel. createFromParcel
     * hands the parcel to the Parcel constructor, and newArray only allocates an array whose slots
     * are all null.
     */
    public static Parcelable.Creator<Vehicle> CREATOR = new Parcelable.Creator<Vehicle>() {
        public final Vehicle createFromParcel(android.os.Parcel parcel)
        {
            return new Vehicle(parcel);
        }

        public final Vehicle[] newArray(int size)
        {
            return new Vehicle[size];
        }
    };
    public String vehicleId;
    
    /**
     * The vehicle registration (license plate number)
     */
    public String registration;
    
    /**
     * The Vehicle Identification Number
     */
    public String vin;
    
    /**
     * The vehicle make, e.g. “Nissan".
     */
    public String make;
    
    /**
     * The vehicle model, e.g. “GTR”.
     */
    public String model;
    
    /**
     * A nickname for the vehicle, e.g. “Ivy”
     */
    public String nickname;

    /**
     * The power rating of the vehicle
     */
    public float powerRatio;

    /**
     * The type of vehicle
     */
    public VehicleType vehicleType;

    /**
     * True if all drivers of the device are allowed to be associated with the vehicle
     */
    public boolean allowAllDrivers;
    
    /**
     * The user ID of the primary driver of the vehicle
     */
    public long primaryDriverShortUserId;

    /**
     * The ID of the vehicle icon
     */
    public int iconId;
    
    /**
     * The policy number for a vehicle.
     */
    public String policyNumber;

    /**
     * The group ID for a vehicle.
     */
    public String groupId;
    
    /**
     * The tag and date fields from here on are final, so a different value needs a newly
     * constructed Vehicle, built through either constructor.
     */
    public final String tagMacAddress;
    public final Date tagLinkDate;
    public final boolean tagIsActive;
    
    public final Date effectiveDate;
    public final Date expirationDate;
    public final Date startRecordingDate;
    
    /**
     * Zero tells Android that the flattened form holds no file descriptors, and none of the
     * written fields is one.
     */
    public int describeContents() {
        return 0;
    }
    
    /**
     * Arguments follow the same order as the parcel layout. Reference arguments, including the
     * mutable Dates, are stored as given without copying.
     */
    public Vehicle(long shortVehicleId, String vehicleId, String registration, String vin, String make,
                   String model, String nickname, float powerRatio, VehicleType vehicleType,
                   boolean allowAllDrivers, long primaryDriverShortUserId, int iconId, String policyNumber,
                   String groupId, String tagMacAddress, Date tagLinkDate, boolean tagIsActive,
                   Date effectiveDate, Date expirationDate, Date startRecordingDate)
    {
        this.shortVehicleId = shortVehicleId;
        this.vehicleId = vehicleId;
        this.registration = registration;
        this.vin = vin;
        this.make = make;
        this.model = model;
        this.nickname = nickname;
        this.powerRatio = powerRatio;
        this.vehicleType = vehicleType;
        this.allowAllDrivers = allowAllDrivers;
        this.primaryDriverShortUserId = primaryDriverShortUserId;
        this.iconId = iconId;
        this.policyNumber = policyNumber;
        this.groupId = groupId;
        this.tagMacAddress = tagMacAddress;
        this.tagLinkDate = tagLinkDate;
        this.tagIsActive = tagIsActive;
        this.effectiveDate = effectiveDate;
        this.expirationDate = expirationDate;
        this.startRecordingDate = startRecordingDate;
    }
    
    /**
     * Each write here must match a read in the Parcel constructor, in the same position.
     * Inserting, removing or reordering one side alone shifts every later value into the wrong
     * field. Booleans and dates go through ParcelUtils and must be read back with its matching
     * methods.
     */
    public void writeToParcel(android.os.Parcel parcel, int flags)
    {
        parcel.writeLong(shortVehicleId);
        parcel.writeString(vehicleId);
        parcel.writeString(registration);
        parcel.writeString(vin);
        parcel.writeString(make);
        parcel.writeString(model);
        parcel.writeString(nickname);
        parcel.writeFloat(powerRatio);
        // flags is passed on so that vehicleType is written under the same rules as this Vehicle.
        parcel.writeParcelable(vehicleType, flags);
        ParcelUtils.writeBoolean(parcel, allowAllDrivers);
        parcel.writeLong(primaryDriverShortUserId);
        parcel.writeInt(iconId);
        parcel.writeString(policyNumber);
        parcel.writeString(groupId);
        parcel.writeString(tagMacAddress);
        ParcelUtils.writeDate(parcel, tagLinkDate);
        ParcelUtils.writeBoolean(parcel, tagIsActive);
        ParcelUtils.writeDate(parcel, effectiveDate);
        ParcelUtils.writeDate(parcel, expirationDate);
        ParcelUtils.writeDate(parcel, startRecordingDate);
    }
    
    /**
     * Rebuilds a Vehicle by reading values in the order writeToParcel wrote them. Parcel reads are
     * positional, so any order mismatch puts later values into the wrong fields.
     */
    public Vehicle(Parcel parcel)
    {
        shortVehicleId = parcel.readLong();
        vehicleId = parcel.readString();
        registration = parcel.readString();
        vin = parcel.readString();
        make = parcel.readString();
        model = parcel.readString();
        nickname = parcel.readString();
        powerRatio = parcel.readFloat();
        // Passing VehicleType's class loader lets the parcel resolve the app's own class when it
        // unmarshals the nested object.
        vehicleType = parcel.readParcelable(VehicleType.class.getClassLoader());
        allowAllDrivers = ParcelUtils.readBoolean(parcel);
        primaryDriverShortUserId = parcel.readLong();
        iconId = parcel.readInt();
        policyNumber = parcel.readString();
        groupId = parcel.readString();
        tagMacAddress = parcel.readString();
        tagLinkDate = ParcelUtils.readDate(parcel);
        tagIsActive = ParcelUtils.readBoolean(parcel);
        effectiveDate = ParcelUtils.readDate(parcel);
        expirationDate = ParcelUtils.readDate(parcel);
        startRecordingDate = ParcelUtils.readDate(parcel);
    }

    @Override
    public boolean equals(Object o) {
        // The same reference returns true at once. A null, or an object of another runtime class
        // including a subclass, is unequal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Vehicle vehicle = (Vehicle) o;

        if (shortVehicleId != vehicle.shortVehicleId) return false;
        // Float.compare is used rather than != so that NaN equals NaN and 0.0f differs from -0.0f,
        // which keeps equality reflexive for NaN.
        if (Float.compare(vehicle.powerRatio, powerRatio) != 0) return false;
        if (allowAllDrivers != vehicle.allowAllDrivers) return false;
        if (primaryDriverShortUserId != vehicle.primaryDriverShortUserId) return false;
        if (iconId != vehicle.iconId) return false;
        if (tagIsActive != vehicle.tagIsActive) return false;
        // Each nullable field counts as equal when both sides are null or when equals holds; one
        // null and one set value is unequal.
        if (vehicleId != null ? !vehicleId.equals(vehicle.vehicleId) : vehicle.vehicleId != null)
            return false;
        if (registration != null ? !registration.equals(vehicle.registration) : vehicle
                .registration != null)
            return false;
        if (vin != null ? !vin.equals(vehicle.vin) : vehicle.vin != null) return false;
        if (make != null ? !make.equals(vehicle.make) : vehicle.make != null) return false;
        if (model != null ? !model.equals(vehicle.model) : vehicle.model != null) return false;
        if (nickname != null ? !nickname.equals(vehicle.nickname) : vehicle.nickname != null) return false;
        // vehicleType is compared by identity, so two vehicles match here only when they hold the
        // very same VehicleType instance or both hold null.
        if (vehicleType != vehicle.vehicleType) return false;
        if (policyNumber != null ? !policyNumber.equals(vehicle.policyNumber) : vehicle
                .policyNumber != null)
            return false;
        if (groupId != null ? !groupId.equals(vehicle.groupId) : vehicle.groupId != null)
            return false;
        if (tagMacAddress != null ? !tagMacAddress.equals(vehicle.tagMacAddress) : vehicle
                .tagMacAddress != null)
            return false;
        if (tagLinkDate != null ? !tagLinkDate.equals(vehicle.tagLinkDate) : vehicle
                .tagLinkDate != null)
            return false;
        if (effectiveDate != null ? !effectiveDate.equals(vehicle.effectiveDate) : vehicle
                .effectiveDate != null)
            return false;
        if (expirationDate != null ? !expirationDate.equals(vehicle.expirationDate) : vehicle
                .expirationDate != null)
            return false;
        // The last field's test is folded into the return, which is true only when
        // startRecordingDate matches under the same null rule.
        return !(startRecordingDate != null ? !startRecordingDate.equals(vehicle.startRecordingDate) : vehicle
                .startRecordingDate != null);
    }

    /**
     * Combines the same twenty fields that equals checks in a multiply-by-31 chain, so equal
     * vehicles hash alike. Most fields are public and mutable, so changing one after the Vehicle
     * is placed in a hash collection leaves it filed under its old hash.
     */
    @Override
    public int hashCode() {
        // Folds the long into an int by XORing its high and low halves. For 4294967297 (high half
        // 1, low half 1) this gives 0, and for 5 it gives 5.
        int result = (int) (shortVehicleId ^ (shortVehicleId >>> 32));
        result = 31 * result + (vehicleId != null ? vehicleId.hashCode() : 0);
        result = 31 * result + (registration != null ? registration.hashCode() : 0);
        result = 31 * result + (vin != null ? vin.hashCode() : 0);
        result = 31 * result + (make != null ? make.hashCode() : 0);
        result = 31 * result + (model != null ? model.hashCode() : 0);
        result = 31 * result + (nickname != null ? nickname.hashCode() : 0);
        // -0.0f compares equal to +0.0f here, so both zeros hash to 0. Any other value uses its
        // bit pattern; for example, 1.0f contributes 1065353216.
        result = 31 * result + (powerRatio != +0.0f ? Float.floatToIntBits(powerRatio) : 0);
        result = 31 * result + (vehicleType != null ? vehicleType.hashCode() : 0);
        result = 31 * result + (allowAllDrivers ? 1 : 0);
        result = 31 * result + (int) (primaryDriverShortUserId ^ (primaryDriverShortUserId >>> 32));
        result = 31 * result + iconId;
        result = 31 * result + (policyNumber != null ? policyNumber.hashCode() : 0);
        result = 31 * result + (groupId != null ? groupId.hashCode() : 0);
        result = 31 * result + (tagMacAddress != null ? tagMacAddress.hashCode() : 0);
        result = 31 * result + (tagLinkDate != null ? tagLinkDate.hashCode() : 0);
        result = 31 * result + (tagIsActive ? 1 : 0);
        result = 31 * result + (effectiveDate != null ? effectiveDate.hashCode() : 0);
        result = 31 * result + (expirationDate != null ? expirationDate.hashCode() : 0);
        result = 31 * result + (startRecordingDate != null ? startRecordingDate.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null prints as 'null' and an empty
        // string prints as ''.
        return "Vehicle{" +
                "shortVehicleId=" + shortVehicleId +
                ", vehicleId='" + vehicleId + '\'' +
                ", registration='" + registration + '\'' +
                ", vin='" + vin + '\'' +
                ", make='" + make + '\'' +
                ", model='" + model + '\'' +
                ", nickname='" + nickname + '\'' +
                ", powerRatio=" + powerRatio +
                ", vehicleType=" + vehicleType +
                ", allowAllDrivers=" + allowAllDrivers +
                ", primaryDriverShortUserId=" + primaryDriverShortUserId +
                ", iconId=" + iconId +
                ", policyNumber='" + policyNumber + '\'' +
                ", groupId='" + groupId + '\'' +
                ", tagMacAddress='" + tagMacAddress + '\'' +
                ", tagLinkDate=" + tagLinkDate +
                ", tagIsActive=" + tagIsActive +
                ", effectiveDate=" + effectiveDate +
                ", expirationDate=" + expirationDate +
                ", startRecordingDate=" + startRecordingDate +
                '}';
    }
}
