package com.talvario.drivewell.model.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * The user's account profile as the app server keeps it. Any field may be null. The trial dates,
 * customerKey and handleSuffix are set by the server only.
 */
public class Profile extends AppServerResponse implements Parcelable {
    public String email;
    public String username;
    public String firstName;
    public String mobile;
    public Date birthDate;
    public String zip;
    public String groupId;
    public String policyNumber;
    public String policyIndex;
    public String opaqueUserId;
    public String regToken;
    public String primaryVehicleRegistration;
    public String namePrimary;
    public String nameSecondary;
    public String photoUrl;
    public String facebookToken;
    public String customerKey;
    public String handleSuffix;
    @SerializedName("start_recording_datetime")
    public Date startRecordingDate;
    @SerializedName("expiration_datetime")
    public Date expirationDate;

    public Profile() {
    }

    protected Profile(Parcel in) {
        email = in.readString();
        username = in.readString();
        firstName = in.readString();
        mobile = in.readString();
        birthDate = readDate(in);
        zip = in.readString();
        groupId = in.readString();
        policyNumber = in.readString();
        policyIndex = in.readString();
        opaqueUserId = in.readString();
        regToken = in.readString();
        primaryVehicleRegistration = in.readString();
        namePrimary = in.readString();
        nameSecondary = in.readString();
        photoUrl = in.readString();
        facebookToken = in.readString();
        customerKey = in.readString();
        handleSuffix = in.readString();
        startRecordingDate = readDate(in);
        expirationDate = readDate(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
        dest.writeString(username);
        dest.writeString(firstName);
        dest.writeString(mobile);
        writeDate(dest, birthDate);
        dest.writeString(zip);
        dest.writeString(groupId);
        dest.writeString(policyNumber);
        dest.writeString(policyIndex);
        dest.writeString(opaqueUserId);
        dest.writeString(regToken);
        dest.writeString(primaryVehicleRegistration);
        dest.writeString(namePrimary);
        dest.writeString(nameSecondary);
        dest.writeString(photoUrl);
        dest.writeString(facebookToken);
        dest.writeString(customerKey);
        dest.writeString(handleSuffix);
        writeDate(dest, startRecordingDate);
        writeDate(dest, expirationDate);
    }

    private static void writeDate(Parcel dest, Date date) {
        dest.writeLong(date == null ? Long.MIN_VALUE : date.getTime());
    }

    private static Date readDate(Parcel in) {
        long ts = in.readLong();
        return ts == Long.MIN_VALUE ? null : new Date(ts);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Profile> CREATOR = new Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel in) {
            return new Profile(in);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };

    @Override
    public String toString() {
        return "Profile{email='" + email + "', username='" + username + "', firstName='" + firstName
                + "', groupId='" + groupId + "', policyNumber='" + policyNumber
                + "', expirationDate=" + expirationDate + "} " + super.toString();
    }
}
