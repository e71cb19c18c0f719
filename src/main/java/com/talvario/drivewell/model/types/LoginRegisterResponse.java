/*
 * Abstract response base carrying the user id, read from the JSON key user_id, a new-user flag and
 * the user's profile.
 */
package com.talvario.drivewell.model.types;

import com.google.gson.annotations.SerializedName;

public abstract class LoginRegisterResponse extends AppServerResponse {
    @SerializedName("user_id")
    public String userID;
    public boolean isNewUser;
    public Profile profile;

    @Override
    public String toString() {
        return "LoginRegisterResponse [userID=" + userID + ", isNewUser="
                + isNewUser + ", profile=" + profile + "]";
    }
}
