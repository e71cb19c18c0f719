package com.talvario.drivewell.model;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.datamodel.UserProfileManager;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.AuthPinRequest;
import com.talvario.drivewell.model.types.AuthPinResponse;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.LoginRegisterResponse;
import com.talvario.drivewell.model.types.PreregisterRequest;
import com.talvario.drivewell.model.types.PreregisterResponse;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.model.types.RegisterAndActivateRequest;
import com.talvario.drivewell.model.types.RegisterResponse;
import com.talvario.drivewell.model.types.RequestPinRequest;
import com.talvario.drivewell.model.types.RequestPinResponse;
import com.talvario.drivewell.model.types.UserSummary;
import com.talvario.drivewell.model.types.UserSummaryResponse;
import com.talvario.drivewell.service.CLog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Type;

/**
 * The user's account: login by e-mailed PIN, registration, the profile and the user summary. A
 * successful login or registration stores the user secret in the configuration and posts
 * AuthStateChange.AUTHENTICATED.
 */
public class AccountManager extends AbstractManager {
    private static final String TAG = "AccountManager";

    /**
     * The profile as the server last sent it, kept as its JSON text (general prefs, so a
     * deregistration wipes it).
     */
    private static final String PROFILE_JSON = "com.talvario.drivewell.PROFILE_JSON";
    private static final String USER_SUMMARY_JSON = "com.talvario.drivewell.USER_SUMMARY_JSON";
    private static final String DEFAULT_TERMS_HANDLE_SUFFIX = "TRIAL";

    private final Type mProfileType = new TypeToken<Profile>() {}.getType();

    private volatile Profile mProfile;
    /**
     * The last edit sent to the server, as JSON, until the server answers it; loadProfile starts
     * from it, so that an edit waiting for the network is not lost by the next one.
     */
    private volatile String mPendingProfile;

    AccountManager(Model model) {
        super(model);
        // The family groups belong to the account; their manager needs the app context.
        GroupManager.init(mContext);
    }

    @Override
    void onStart() {
        super.onStart();
        mProfile = readProfile();
    }

    @Override
    void onStop() {
        super.onStop();
    }

    @Subscribe
    public void onAuthStateChange(AuthStateChange change) {
        if (change == AuthStateChange.DEREGISTERED) {
            mProfile = null;
            mPendingProfile = null;
        }
    }

    public String getFacebookToken() {
        Profile profile = mProfile;
        return profile == null ? null : profile.facebookToken;
    }

    public String getUserEmail() {
        Profile profile = mProfile;
        return profile == null ? null : profile.email;
    }

    /**
     * Marketing key of the terms the user agreed to, e.g. "TERMS_TRIAL".
     */
    public String getTermsHandle() {
        Profile profile = mProfile;
        String suffix = profile == null || profile.handleSuffix == null ? DEFAULT_TERMS_HANDLE_SUFFIX : profile.handleSuffix;
        return "TERMS_" + suffix;
    }

    public boolean isTwScoring() {
        JsonObject json = readProfileJson();
        JsonElement e = json == null ? null : json.get("tw_scoring");
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    public int getDaysRemainingInTrial() {
        return UserProfileManager.get(mContext).getDaysRemainingInTrial();
    }

    public UserSummary getUserSummary() {
        return loadFromJson(TAG, USER_SUMMARY_JSON, new TypeToken<UserSummary>() {}.getType());
    }

    public void requestPin(RequestPinRequest request, QueuedNetworkCallback<RequestPinResponse> callback) {
        checkState();
        RequestPinTask task = new RequestPinTask(request, callback, mModel);
        mModel.getTaskScheduler().runTask(task, Delay.NONE, callback);
    }

    public void authenticatePin(AuthPinRequest request, QueuedNetworkCallback<AuthPinResponse> callback) {
        checkState();
        LoginTask<AuthPinRequest, AuthPinResponse> task = new LoginTask<>(AppServerAsyncTask.PATH_AUTH_LOGIN,
                request, new TypeToken<AuthPinRequest>() {}.getType(), new TypeToken<AuthPinResponse>() {}.getType(),
                callback, "AuthPinTask", mModel);
        mModel.getTaskScheduler().runTask(task, Delay.NONE, callback);
    }

    public void register(Profile profile, QueuedNetworkCallback<RegisterResponse> callback) {
        checkState();
        LoginTask<Profile, RegisterResponse> task = new LoginTask<>(AppServerAsyncTask.PATH_AUTH_REGISTER,
                profile, mProfileType, new TypeToken<RegisterResponse>() {}.getType(),
                callback, "RegisterTask", mModel);
        mModel.getTaskScheduler().runTask(task, Delay.NONE, callback);
    }

    public void pushRegisterAndActivate(RegisterAndActivateRequest request, QueuedNetworkCallback<RegisterResponse> callback) {
        checkState();
        LoginTask<RegisterAndActivateRequest, RegisterResponse> task = new LoginTask<>(AppServerAsyncTask.PATH_AUTH_REGISTER_AND_ACTIVATE,
                request, new TypeToken<RegisterAndActivateRequest>() {}.getType(), new TypeToken<RegisterResponse>() {}.getType(),
                callback, "RegisterAndActivateTask", mModel);
        mModel.getTaskScheduler().runTask(task, Delay.NONE, callback);
    }

    public void preregister(PreregisterRequest request, QueuedNetworkCallback<PreregisterResponse> callback) {
        checkState();
        PreregisterTask task = new PreregisterTask(request, callback, mModel);
        mModel.getTaskScheduler().runTask(task, Delay.NONE, callback);
    }

    public void pullProfile(Delay delay, QueuedNetworkCallback<Profile> callback) {
        checkState();
        ProfileTask task = new ProfileTask(AppServerAsyncTask.HttpMethod.GET, AppServerAsyncTask.PATH_GET_PROFILE,
                null, callback, "GetProfileTask", mModel);
        mModel.getTaskScheduler().runTask(task, delay, callback);
    }

    public void pushProfile(Profile profile, QueuedNetworkCallback<Profile> callback) {
        checkState();
        mPendingProfile = mModel.getGson().toJson(profile, mProfileType);
        ProfileTask task = new ProfileTask(AppServerAsyncTask.HttpMethod.POST, AppServerAsyncTask.PATH_SET_PROFILE,
                profile, callback, "SetProfileTask", mModel);
        mModel.getTaskScheduler().runUniqueTask(task, callback);
    }

    /**
     * Logs out: the server forgets this device, then the account is cleared here (DEREGISTERED),
     * whatever the server answered.
     */
    public void logout() {
        checkState();
        mModel.getTaskScheduler().runTask(new DeauthorizeTask(mModel), Delay.NONE, null);
    }

    public void pullUserSummary(Delay delay, QueuedNetworkCallback<UserSummaryResponse> callback) {
        checkState();
        UserSummaryTask task = new UserSummaryTask(callback, mModel);
        mModel.getTaskScheduler().runTask(task, delay, callback);
    }

    public void loadProfile() {
        loadProfile(null);
    }

    /**
     * Reads the stored profile, or the edit that the server has not answered yet, on a worker
     * thread; a profile is posted on the bus, and the callback gets it (null when none is stored).
     */
    public void loadProfile(final Callback<Profile> callback) {
        checkState();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String pending = mPendingProfile;
                Profile profile = pending != null ? mModel.getGson().fromJson(pending, mProfileType) : readProfile();
                if (profile != null) {
                    BusProvider.getInstance().post(profile);
                }
                postToUiThread(callback, profile);
            }
        }).start();
    }

    private JsonObject readProfileJson() {
        String json = Sp.get(mContext).getString(PROFILE_JSON, null);
        if (json == null) {
            return null;
        }
        try {
            return new JsonParser().parse(json).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            CLog.w(TAG, "stored profile unreadable: " + e.getMessage());
            return null;
        }
    }

    private Profile readProfile() {
        JsonObject json = readProfileJson();
        if (json == null) {
            return null;
        }
        // httpCode stays 0, so the copy reports isCached().
        return mModel.getGson().fromJson(json, mProfileType);
    }

    /**
     * Keeps the profile as sent and hands its trial window to the service's profile store.
     */
    private void storeProfile(JsonObject json) {
        Sp.get(mContext).edit().putString(PROFILE_JSON, json.toString()).apply();
        mProfile = mModel.getGson().fromJson(json, mProfileType);
        com.talvario.drivewell.datamodel.types.Profile dates =
                CmtService.getGson().fromJson(json, com.talvario.drivewell.datamodel.types.Profile.class);
        UserProfileManager.get(mContext).set(dates, null);
    }

    private static JsonObject parseObject(String body) {
        if (body == null) {
            return null;
        }
        try {
            JsonElement e = new JsonParser().parse(body);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * A login or registration answer carries the user secret and the profile; the secret is
     * stored with the profile's short user id, which makes the app authenticated.
     */
    private void onLoggedIn(LoginRegisterResponse response) {
        JsonObject body = parseObject(response.rawBody);
        JsonObject profileJson = body == null || !body.has("profile") || !body.get("profile").isJsonObject()
                ? null : body.getAsJsonObject("profile");
        long shortUserId = 0;
        if (profileJson != null && profileJson.has("short_user_id")) {
            shortUserId = profileJson.get("short_user_id").getAsLong();
        }
        if (response.userID == null || response.userID.isEmpty() || shortUserId == 0) {
            CLog.e(TAG, "login answer without user id: " + response);
            return;
        }
        mModel.getConfiguration().setUserID(response.userID, shortUserId);
        storeProfile(profileJson);
        CLog.i(TAG, "authenticated, new user=" + response.isNewUser);
        BusProvider.getInstance().post(AuthStateChange.AUTHENTICATED);
        pullProfile(Delay.NONE, null);
    }

    private class LoginTask<S, T extends LoginRegisterResponse> extends AppServerAsyncTask<S, T> {
        LoginTask(String path, S request, Type requestType, Type responseType,
                  QueuedNetworkCallback<T> callback, String tag, Model model) {
            super(HttpMethod.POST, path, request, requestType, responseType, callback, tag, model);
        }

        @Override
        protected void onPostExecuteCallback(T result) {
            if (result.isSuccess) {
                onLoggedIn(result);
            }
        }
    }

    private class RequestPinTask extends AppServerAsyncTask<RequestPinRequest, RequestPinResponse> {
        static final String TAG = "RequestPinTask";

        RequestPinTask(RequestPinRequest request, QueuedNetworkCallback<RequestPinResponse> callback, Model model) {
            super(HttpMethod.POST, PATH_AUTH_REQUEST_PIN, request, new TypeToken<RequestPinRequest>() {}.getType(),
                    new TypeToken<RequestPinResponse>() {}.getType(), callback, TAG, model);
        }
    }

    private class PreregisterTask extends AppServerAsyncTask<PreregisterRequest, PreregisterResponse> {
        static final String TAG = "PreregisterTask";

        PreregisterTask(PreregisterRequest request, QueuedNetworkCallback<PreregisterResponse> callback, Model model) {
            super(HttpMethod.POST, PATH_AUTH_PREREGISTER, request, new TypeToken<PreregisterRequest>() {}.getType(),
                    new TypeToken<PreregisterResponse>() {}.getType(), callback, TAG, model);
        }
    }

    private static class DeauthorizeResponse extends AppServerResponse {
    }

    private class DeauthorizeTask extends AppServerAsyncTask<JsonObject, DeauthorizeResponse> {
        DeauthorizeTask(Model model) {
            super(HttpMethod.POST, PATH_DEAUTHORIZE_DEVICE, new JsonObject(), JsonObject.class,
                    new TypeToken<DeauthorizeResponse>() {}.getType(), null, "DeauthorizeTask", model);
        }

        @Override
        protected void onPostExecuteCallback(DeauthorizeResponse result) {
            // a server that had already revoked this device has deregistered it
            if (mModel.isAuthenticated()) {
                BusProvider.getInstance().post(AuthStateChange.DEREGISTERED);
            }
        }
    }

    private class ProfileTask extends AppServerAsyncTask<Profile, Profile> {
        ProfileTask(HttpMethod method, String path, Profile profile, QueuedNetworkCallback<Profile> callback,
                    String tag, Model model) {
            super(method, path, profile, mProfileType, mProfileType, callback, tag, model);
        }

        @Override
        protected void doInBackgroundEndCallback(Profile result) {
            if (mMethod == HttpMethod.POST && mModel.getGson().toJson(mPostData, mProfileType).equals(mPendingProfile)) {
                mPendingProfile = null;
            }
            JsonObject json = result.isSuccess ? parseObject(result.rawBody) : null;
            if (json != null) {
                storeProfile(json);
            }
        }
    }

    private class UserSummaryTask extends AppServerAsyncTask<Void, UserSummaryResponse> {
        static final String TAG = "UserSummaryTask";

        UserSummaryTask(QueuedNetworkCallback<UserSummaryResponse> callback, Model model) {
            super(HttpMethod.GET, PATH_GET_USER_SUMMARY, null, null, new TypeToken<UserSummaryResponse>() {}.getType(),
                    callback, TAG, model);
        }

        @Override
        protected void doInBackgroundEndCallback(UserSummaryResponse result) {
            if (result.isSuccess) {
                Sp.get(mContext).edit().putString(USER_SUMMARY_JSON, result.rawBody).apply();
            }
        }
    }
}
