/*
 * Fetches the user's profile from the app server, deserialises it as a Profile and stores it
 * through UserProfileManager.
 */
package com.talvario.drivewell.datamodel.sync;

import android.content.Context;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.datamodel.UserProfileManager;
import com.talvario.drivewell.datamodel.types.Profile;
import com.talvario.drivewell.service.appserver.AppServerTask;
import com.google.gson.reflect.TypeToken;

public class ProfileFetchTask extends AppServerTask {
    public ProfileFetchTask(Context context) {
        // The TypeToken tells the base task to parse the response body into a Profile.
        super(context, null, null, new TypeToken<Profile>() {}.getType());
    }

    @Override
    public NetworkResultStatus handleResult(Object o) {
        return saveProfile((Profile) o);
    }

    public NetworkResultStatus saveProfile(Profile profile) {
        // A null body stores nothing but still reports SUCCESS, so the sync loop does not count it
        // as a failure.
        if (profile != null) {
            UserProfileManager.get(getContext()).set(profile, null);
        }
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    public String getPath() {
        return "/mobile/v3/get_profile";
    }

    @Override
    public String getTag() {
        return "AppServerProfileTask";
    }

    @Override
    public void handleNetworkError(int errCode) {
    }
}
