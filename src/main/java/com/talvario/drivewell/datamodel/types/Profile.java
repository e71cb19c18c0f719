/*
 * Mutable user profile record. Gson fills the two date fields from the keys
 * start_recording_datetime and expiration_datetime, while the other fields carry no name override.
 */
package com.talvario.drivewell.datamodel.types;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Profile
{
    public String email;
    public long shortUserId;
    public String firstName;
    /**
     * This is a boxed Boolean, so it stays null when no value is set, unlike the primitive
     * shortUserId, which defaults to 0.
     */
    public Boolean tagUser;
    @SerializedName("start_recording_datetime") public Date startRecordingDate;

    @SerializedName("expiration_datetime") public Date expirationDate;

    @Override
    public String toString() {
        return "Profile{" +
                "email='" + email + '\'' +
                ", shortUserId=" + shortUserId +
                ", firstName='" + firstName + '\'' +
                ", tagUser=" + tagUser +
                ", startRecordingDate=" + startRecordingDate +
                ", expirationDate=" + expirationDate +
                '}';
    }
}
