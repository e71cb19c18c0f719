package com.talvario.drivewell.service.appserver;

import android.content.Context;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.datamodel.UserProfileManager;
import com.talvario.drivewell.datamodel.types.Profile;
import com.talvario.drivewell.service.CLog;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

/**
 * Authenticates this device with the app server from the given profile. On success the user id
 * the server gives is stored, which makes the app authenticated.
 */
public class AuthenticationTask extends AppServerTask<Profile, AuthenticationTask.AuthenticationResponse> {
    private static final String TAG = "AuthenticationTask";

    static class AuthenticationResponse {
        @SerializedName("user_id")
        String userID;
        Profile profile;
    }

    public AuthenticationTask(Context context, Profile profile) {
        super(context, profile, new TypeToken<Profile>() {}.getType(),
                new TypeToken<AuthenticationResponse>() {}.getType());
    }

    @Override
    public String getPath() {
        return "/mobile/v3/self_authenticate";
    }

    @Override
    public NetworkResultStatus handleResult(AuthenticationResponse response) {
        if (response == null || response.userID == null || response.profile == null) {
            CLog.w(TAG, "no user id in response");
            return NetworkResultStatus.LOCAL_FAILURE;
        }
        mConfig.setUserID(response.userID, response.profile.shortUserId);
        UserProfileManager.get(getContext()).set(response.profile, null);
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    public void handleNetworkError(int statusCode) {
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
