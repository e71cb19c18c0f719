/*
 * Runs one JSON request to the app server on a background thread as an Android AsyncTask and hands
 * back a typed AppServerResponse. The constructor picks a Gson instance and validates its inputs.
 * doInBackground serializes the post data, builds the URL from the configured endpoint, path and
 * query parameters, and calls doHttpRequest up to twice. doHttpRequest uses one lazily built,
 * shared OkHttp client and fills in the result according to the HTTP status. onPostExecute runs on
 * the main thread: it turns a missing status into NETWORK_ERROR, detects deauthorization, posts
 * the result to the bus and the callback, and reports the end of the task to the model's task
 * scheduler.
 */
package com.talvario.drivewell.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.api.ServiceConfiguration;
import com.talvario.drivewell.common.DateDeserializer;
import com.talvario.drivewell.common.DateSerializer;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.common.TimeZoneDeserializer;
import com.talvario.drivewell.common.TimeZoneSerializer;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AppServerErrorCode;
import com.talvario.drivewell.model.types.AppServerErrorCodeDeserializer;
import com.talvario.drivewell.model.types.AppServerErrorResponse;
import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.FacebookIdRequest;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.types.ProfilePhotoRequest;
import com.talvario.drivewell.model.types.ProfileSerializer;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.model.types.SetVehicleTagRequest;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.datatheorem.android.trustkit.TrustKit;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * S is the type of the POST payload and T the response type; T is bound to AppServerResponse so
 * the task can set isSuccess, httpCode, errorResult and rawBody on any result.
 */
public abstract class AppServerAsyncTask<S, T extends AppServerResponse> extends AsyncTask<Void, Integer, T> {

    private static final String TAG = "AppServerAsyncTask";

    /**
     * onPostExecute puts this value in place of an httpCode of 0, and a result carrying it tells
     * the scheduler that the task failed on the network.
     */
    public static final int NETWORK_ERROR = -1;

    public enum HttpMethod {GET, POST}

    /**
     * Media type of every request body that this task sends.
     */
    static final MediaType JSON_HEADER = MediaType.parse("application/json; charset=utf-8");

    /**
     * Checked before and after doInBackgroundStartCallback and again before onPostExecuteCallback;
     * when it is false, the request is skipped and the subclass hook is not run.
     */
    boolean mIsActive = true;

    /**
     * Used to parse the body of a 4xx response into an error object, independent of the task's
     * response type.
     */
    final Type errorResponseType = new TypeToken<AppServerErrorResponse>() {
    }.getType();
    /**
     * These four tokens are compared with the post data type in the constructor to decide which
     * Gson instance serializes the request.
     */
    final Type setVehicleTagType = new TypeToken<SetVehicleTagRequest>() {
    }.getType();
    final Type profileType = new TypeToken<Profile>() {
    }.getType();
    final Type profilePhotoType = new TypeToken<ProfilePhotoRequest>() {
    }.getType();
    final Type facebookIDType = new TypeToken<FacebookIdRequest>() {
    }.getType();

    // Endpoint paths
    static final String PATH_ACCEPT_FRIEND_INVITES = "/mobile/v3/accept_friend_invites";
    static final String PATH_ADD_CONTACTS = "/mobile/v3/add_contacts";
    static final String PATH_ADD_VEHICLE_V1 = "/mobile/v3/add_vehicle";
    static final String PATH_ADD_VEHICLE_V2 = "/mobile/v3/add_vehicle_v2";
    static final String PATH_AUTH_ACTIVATE = "/mobile/v3/activate";
    static final String PATH_AUTH_LOGIN = "/mobile/v3/login_step2";
    static final String PATH_AUTH_PREACTIVATE = "/mobile/v3/preactivate";
    static final String PATH_AUTH_PREREGISTER = "/mobile/v3/preregister";
    static final String PATH_AUTH_REGISTER = "/mobile/v3/register";
    static final String PATH_AUTH_REGISTER_AND_ACTIVATE = "/mobile/v3/register_and_activate";
    static final String PATH_AUTH_REQUEST_PIN = "/mobile/v3/login_step1";
    static final String PATH_CANCEL_FRIEND_INVITES = "/mobile/v3/cancel_friend_invites";
    static final String PATH_CLAIM_BADGES = "/mobile/v3/claim_badges";
    static final String PATH_CLAIM_REWARD = "/mobile/v3/claim_reward";
    static final String PATH_DEAUTHORIZE_DEVICE = "/mobile/v3/deauthorize_device";
    static final String PATH_DELETE_FRIENDS = "/mobile/v3/delete_friends";
    static final String PATH_EMAIL_SUPPORT = "/mobile/v3/email_support";
    static final String PATH_GET_AWS_TOKENS = "/mobile/v3/get_aws_tokens";
    static final String PATH_GET_BADGES = "/mobile/v3/get_badges";
    static final String PATH_GET_DRIVE_LABELS = "/mobile/v3/get_drive_labels";
    static final String PATH_GET_DRIVE_LIST = "/mobile/v3/get_drive_list";
    static final String PATH_GET_DRIVING_TIPS = "/mobile/v3/get_tips";
    static final String PATH_GET_FRIEND_LEADERBOARD = "/mobile/v3/get_friend_leaderboard";
    static final String PATH_GET_FRIEND_REQUESTS_RECEIVED = "/mobile/v3/get_friend_requests_received";
    static final String PATH_GET_FRIEND_REQUESTS_SENT = "/mobile/v3/get_friend_requests_sent";
    static final String PATH_GET_LEADERBOARD = "/mobile/v3/get_leaderboard";
    static final String PATH_GET_MARKETING_MATERIALS = "/mobile/v3/get_marketing_materials";
    static final String PATH_GET_PROFILE = "/mobile/v3/get_profile";
    static final String PATH_GET_REWARDS_BALANCE = "/mobile/v3/get_rewards_balance";
    static final String PATH_GET_TAGS_LINK_STATE = "/mobile/v3/get_tags_link_state";
    static final String PATH_GET_TAG_LOCATIONS = "/mobile/v3/get_tag_locations";
    static final String PATH_GET_TARGET_VIEW_CONTENTS = "/mobile/v3/get_target_view_contents";
    static final String PATH_GET_UNREAD_MESSAGES = "/mobile/v3/get_unread_messages";
    static final String PATH_GET_USER_SUMMARY = "/mobile/v3/get_user_summary";
    static final String PATH_GET_VEHICLES_V2 = "/mobile/v3/get_vehicles_v2";
    static final String PATH_IGNORE_FRIEND_INVITES = "/mobile/v3/ignore_friend_invites";
    static final String PATH_INVITE_FRIENDS = "/mobile/v3/invite_friends";
    static final String PATH_MARK_MESSAGES_READ = "/mobile/v3/mark_messages_read";
    static final String PATH_REQUEST_QUOTE = "/mobile/v3/request_quote";
    static final String PATH_SEARCH_USERNAME = "/mobile/v3/search_username";
    static final String PATH_SEND_MESSAGE = "/mobile/v3/send_message";
    static final String PATH_SET_DRIVE_LABELS = "/mobile/v3/set_drive_labels";
    static final String PATH_SET_PROFILE = "/mobile/v3/update_profile";
    static final String PATH_SET_VEHICLE_TAG_V1 = "/mobile/v3/set_vehicle_tag";
    static final String PATH_SET_VEHICLE_TAG_V2 = "/mobile/v3/set_vehicle_tag_v2";
    static final String PATH_UPDATE_VEHICLE_V1 = "/mobile/v3/update_vehicle";
    static final String PATH_UPDATE_VEHICLE_V2 = "/mobile/v3/update_vehicle_v2";

    /**
     * Built once by getHttpClient and then reused by every task, so the cache and socket factory
     * are shared process-wide.
     */
    private static OkHttpClient sHttpClient;

    final Gson mGson;

    final QueuedNetworkCallback<T> mCallback;
    final String mCallerTag;
    final String mPath;
    final Configuration mConfig;
    final HttpMethod mMethod;
    final Type mResponseType;  // The object to deserialize server response into

    S mPostData;  // the data sent to the server with POST requests
    String mSentUserSecret;  // the user secret the request carried
    final Type mPostDataType;  // the type of the post data, used to serialize it

    static Integer sTaskCounter = 0;  // used to track individual requests in log
    /**
     * Taken from the static counter at construction; it prefixes log lines and decides when cache
     * statistics are logged.
     */
    final int mTaskId;

    /**
     * Stays null until addParameter is called; a HashMap, so the order of query parameters follows
     * its iteration order.
     */
    Map<String, String> mParameters;

    final Model mModel;

    /**
     * Reads the configuration from the model once, so later configuration changes are seen only
     * through mConfig's getters; any invalid argument combination throws from verify at the end.
     */
    public AppServerAsyncTask(HttpMethod method,
                              String path,
                              S postData,
                              Type postDataType,
                              Type responseType,
                              QueuedNetworkCallback<T> callback,
                              String caller,
                              Model model) {
        mMethod = method;
        mPostData = postData;
        mModel = model;
        mPath = path;
        mConfig = mModel.getConfiguration();
        mPostDataType = postDataType;
        mResponseType = responseType;
        mCallerTag = caller;
        mTaskId = getTaskId();
        mCallback = callback;

        // Create gson with appropriate serializers/deserializers
        if (profileType.equals(postDataType) ||
                profilePhotoType.equals(postDataType) ||
                facebookIDType.equals(postDataType) ||
                setVehicleTagType.equals(postDataType)) {
            // Profile, profile photo, Facebook ID and vehicle tag payloads get a dedicated Gson
            // with date, time zone, profile and error code adapters, explicit nulls and snake_case
            // field names.
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(Date.class, new DateDeserializer());
            builder.registerTypeAdapter(Date.class, new DateSerializer());
            builder.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
            builder.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());
            builder.registerTypeAdapter(Profile.class, new ProfileSerializer());
            builder.registerTypeAdapter(AppServerErrorCode.class, new AppServerErrorCodeDeserializer());
            mGson = builder
                    .serializeNulls()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create();
        }
        else {
            // Every other payload type shares the model's Gson.
            mGson = mModel.getGson();
        }

        // Runs only after every field is assigned, because it reads mCallerTag, mPostData,
        // mPostDataType and mResponseType.
        verify();
    }

    /**
     * Rules: a caller tag is required, post data needs a type to serialize it, and a response type
     * is required; each violation throws IllegalStateException.
     */
    private void verify() {
        if (mCallerTag == null) {
            throw new IllegalStateException("Caller tag cannot be null");
        }

        if (mPostData != null && mPostDataType == null) {
            throw new IllegalStateException("Missing post data type");
        }

        if (mResponseType == null) {
            throw new IllegalStateException("ResponseType can not be null");
        }
    }

    /**
     * Hands out 0, 1, 2 and so on; the class lock keeps two tasks built on different threads from
     * getting the same id.
     */
    private int getTaskId() {
        synchronized (AppServerAsyncTask.class) {
            int ret = sTaskCounter;
            sTaskCounter++;
            return ret;
        }
    }

    protected void onPreExecuteCallback() {
    }

    /**
     * Runs on the background thread before anything is serialized; a subclass may clear mIsActive
     * here to skip the request.
     */
    protected void doInBackgroundStartCallback() {
    }

    /**
     * Runs after the retry loop with the final result; it is not reached on the early returns for
     * inactive tasks, serialization errors or a malformed URL.
     */
    protected void doInBackgroundEndCallback(T result) {
    }

    /**
     * Runs on the main thread after the bus and the callback have been notified, and only while
     * the task is still active.
     */
    protected void onPostExecuteCallback(T result) {
    }

    @SuppressWarnings("unchecked")
    @Override
    protected T doInBackground(Void... params) {
        // Parsing an empty JSON object gives a placeholder of the right type with default fields,
        // so every early return still hands back a non-null T, and doHttpRequest writes the status
        // into this same object.
        T result = (T)mGson.fromJson("{}", mResponseType);
        if (!mIsActive) {
            result.isSuccess = false;
            return result;
        }

        doInBackgroundStartCallback();
        // The start hook may have cleared the flag, so it is tested a second time.
        if (!mIsActive) {
            result.isSuccess = false;
            return result;
        }

        String input = null;
        // A GET task without post data sends no body, and input stays null.
        if (mPostData!=null) {
            try {
                input = mGson.toJson(mPostData, mPostDataType);
            } catch (JsonSyntaxException e) {
                CLog.e(TAG, mTaskId + "Could not send valid request to server");
                return result;
            }
            catch (NullPointerException e){
                CLog.e(TAG, mTaskId + " Received a null exception");
                return result;
            }
        }

        URL url = null;
        String urlStr = null;
        try {
           urlStr = mConfig.getEndpoint() + mPath + getParameterString();
            // An endpoint ending in "com/" joined with a path starting with "/" gives
            // "com//mobile/..."; this collapses it to a single slash.
            urlStr = urlStr.replace("com//","com/");
            url = new URL(urlStr);
        } catch (MalformedURLException e1) {
            CLog.e(TAG, mTaskId + " Somehow put together a malformed url: " + urlStr, e1);
            return result;
        }

        // Allows two attempts: when the first throws an IOException, the loop waits 3 seconds and
        // tries once more. When both fail before any status arrives, httpCode stays 0.
        int maxTries = 2;
        do {
            maxTries--;
            try {
                result = doHttpRequest(url, input, result);
                break;  // if success, escape

            } catch (IOException e1) {
                // only log it if it's unexpected
                if (!(e1 instanceof UnknownHostException)) {
                    // UnknownHostException is left out of the warning log, but it is still
                    // retried.
                    CLog.w(TAG, mTaskId + " IOException " + e1.toString() + " tag=" + mCallerTag);
                }

                if (maxTries > 0) {
                    try {
                        Thread.sleep(3000);
                    } catch (Exception e) {
                        CLog.w(TAG, mTaskId + " Exception sleeping in network wait");
                    }

                } else {
                    break;  // totally failed this time, escape
                }
            }
        } while (true);

        doInBackgroundEndCallback(result);

        return result;
    }

    /**
     * With no parameters it returns an empty string; for one entry a=1 it gives "?a=1", and for
     * two it gives "?a=1&b=2" in map order, with keys and values appended exactly as stored.
     */
    private String getParameterString() {
        if (mParameters == null || mParameters.size() == 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("?");

        boolean first = true;
        for (Map.Entry<String, String> pair : mParameters.entrySet()) {
            if (!first) {
                builder.append("&");
            }
            first = false;
            builder.append(pair.getKey() + "=" + pair.getValue());
        }

        return builder.toString();
    }

    /**
     * Must be called before the task executes, since the URL is built in doInBackground; a
     * repeated key replaces the earlier value.
     */
    protected void addParameter(String key, String value) {
        if (mParameters == null) {
            mParameters = new HashMap<>();
        }

        mParameters.put(key, value);
    }

    /**
     * Locks on the model while checking and building the static client; a null return means that
     * building failed, and the next call tries again because sHttpClient is still null.
     */
    private OkHttpClient getHttpClient() {
        synchronized (mModel) {
            if (sHttpClient == null) {
                Cache cache = null;
                try {
                    // Disk cache in the app's private "okhttp_cache" directory, capped at 10 *
                    // 1048576 = 10485760 bytes.
                    File cacheDir = mModel.getContext().getDir("okhttp_cache", Context.MODE_PRIVATE);
                    final int MB = 1024*1024;
                    cache = new Cache(cacheDir, 10*MB);
                    cache.initialize();
                } catch (Exception e) {
                    // fall back to a client without cache
                    cache = null;
                    CLog.e(TAG, "getHttpClient", e);
                }

                try {
                    // get the trustkit instance for the endpoint host
                    AppConfiguration config = AppConfiguration.getConfiguration();
                    TrustKit trustKit = config.getTrustKitInstance();
                    URL url;
                    try {
                        url = new URL(config.getEndpoint());
                    } catch (MalformedURLException e) {
                        CLog.e(TAG, e.toString());
                        // A null client becomes an IOException in doHttpRequest, so the retry loop
                        // in doInBackground applies to it.
                        return null;
                    }
                    String hosturl = url.getHost();

                    // create ok Http Client
                    OkHttpClient.Builder clientBuilder = new OkHttpClient()
                            .newBuilder()
                            .sslSocketFactory(trustKit.getSSLSocketFactory(hosturl));
                    if (cache != null) {
                        clientBuilder.cache(cache);
                    }
                    sHttpClient = clientBuilder.build();
                } catch (Exception e) {
                    CLog.e(TAG, "getHttpClient", e);
                    return null;
                }

            } else if ((mTaskId % 20 == 0) && (mTaskId > 0)) {
                // only print cache output every 20 tasks
                Cache cache = sHttpClient.cache();
                if (cache != null) {
                    CLog.i(TAG, "cache taskCount=" + mTaskId +
                            " hitCount=" + cache.hitCount() +
                            " requestCount=" + cache.requestCount() +
                            " networkCount=" + cache.networkCount());
                }
            }

            return sHttpClient;
        }
    }

    private T doHttpRequest(URL url, String content, T result) throws IOException {

        // A client that cannot be built counts as a network failure and is eligible for a retry.
        OkHttpClient client = getHttpClient();
        if (client == null) {
            throw new IOException("HTTP client could not be created");
        }

        Request.Builder builder = new Request.Builder();
        builder.url(url);

        // Every request carries the API key, device id, app/SDK version string and the default
        // locale.
        builder.header("X-Cmt-Api-Key", mConfig.getApiKey());
        builder.header("X-Cmt-Deviceid", mConfig.getDeviceID());
        builder.header("X-Cmt-Version", mConfig.getAppVersion() + "/android/" + mConfig.getSdkVersion());  // used to set version and capabilities
        builder.header("X-Cmt-Locale", Locale.getDefault().toString());

        if (mModel.getAccountManager() != null) {
            String facebookToken = mModel.getAccountManager().getFacebookToken();
            if (facebookToken != null) {
                builder.header("X-Cmt-Facebook-Token", facebookToken);
            }
        }

        // Recorded even when null; onPostExecute compares it with the current secret so that only
        // a response to the current user can deauthorize.
        final String userSecret = mConfig.getUserSecret();
        mSentUserSecret = userSecret;
        if (userSecret != null) {
            builder.header("X-Cmt-Userid", userSecret);
        }

        // The body is attached whenever post data exists, and OkHttp then sends a POST regardless
        // of mMethod.
        if (mPostData != null) {
            builder.post(RequestBody.create(JSON_HEADER, content));
        }

        // 60 * 60 * 6 = 21600 seconds, so the shared cache may answer repeated GETs for up to six
        // hours.
        if (mMethod == HttpMethod.GET) {
            // cache GET responses for six hours
            int seconds = 60*60*6;
            builder.cacheControl(new CacheControl.Builder().maxAge(seconds, TimeUnit.SECONDS).build());
        }
        String response = null;

        Response okResponse = null;
        try {
            okResponse = client.newCall(builder.build()).execute();
            result.httpCode = okResponse.code();

            // Status 500 to 599 is left unparsed; 200 and 400 to 499 have their body read; any
            // other code, such as 201, 204 or a 3xx, is only logged.
            if ((HttpURLConnection.HTTP_INTERNAL_ERROR <= result.httpCode && result.httpCode < 600)) {
                // server errors leave the result unparsed

            } else if (result.httpCode == HttpURLConnection.HTTP_OK ||
                    (HttpURLConnection.HTTP_BAD_REQUEST <= result.httpCode && result.httpCode < HttpURLConnection.HTTP_INTERNAL_ERROR)) {

                // read the incoming buffer
                {
                    // readStream
                    char[] buffer = new char[4096];
                    Reader reader = null;
                    StringBuilder sb = new StringBuilder();

                    ResponseBody body = okResponse.body();
                    reader = body.charStream();

                    int bytesAvailable;
                    // Reads 4096 chars at a time until read returns -1; a zero-length read appends
                    // nothing.
                    do {
                        bytesAvailable = reader.read(buffer);
                        if (bytesAvailable > 0) {
                            sb.append(buffer, 0, bytesAvailable);
                        }
                    } while (bytesAvailable >= 0);
                    response = sb.toString();  // read response into str
                }

                // Only bodies longer than one char are parsed: "{}" (length 2) is parsed, while an
                // empty 200 body just marks success.
                long len = response.length();

                // update result type based on response and JSON parsing
                if (okResponse.isSuccessful()) {
                    // only parse results if it has body
                    if (len > 1 && mResponseType != null) {
                        try {
                            // Replaces the placeholder with a new object, which loses the httpCode
                            // set above; that is why the status is assigned again after parsing.
                            result = mGson.fromJson(response, mResponseType);
                            result.isSuccess = true;
                            result.rawBody = response;
                        } catch (JsonSyntaxException e) {
                            // On malformed JSON the placeholder is kept with its status, and
                            // isSuccess is not set here.
                            CLog.e(TAG, mTaskId + " Json parse failure" +
                                    " tag=" + mCallerTag +
                                    " body=" + response);
                        }

                    } else {
                        result.isSuccess = true;
                    }

                } else if (len > 1) {
                    // only try to parse into error result object if it's error and has a body
                    try {
                        // A 4xx body is parsed into errorResult for isDeauthorizingResponse and
                        // for callers; unparseable JSON leaves it null.
                        result.errorResult = mGson.fromJson(response, errorResponseType);
                    } catch (JsonSyntaxException e) {
                        result.errorResult = null;
                    }
                }

                // assign HTTP status code as result
                result.httpCode = okResponse.code();
            } else {
                // For these codes the body is not read and the result keeps only its status.
                CLog.e(TAG, "Unexpected error code " + result.httpCode);
            }

        } finally {
            // Closing the body in finally releases the connection even when reading or parsing
            // throws.
            if (okResponse != null) {
                ResponseBody body = okResponse.body();
                if (body != null) {
                    body.close();  // close connection
                }
            }
        }

        // When this build flag is on, one log line holds the status, method, URL, request body and
        // response.
        if (ServiceConfiguration.LOG_RAW_HTTP) {
            // print raw output
            CLog.i(TAG, result.httpCode+" "+mMethod+" "+url.toString()+" "+content+" "+response);
        }

        return result;
    }

    @Override
    protected void onPostExecute(T result) {
        // For example, two failed attempts leave httpCode 0, and listeners and the scheduler then
        // see -1.
        if (result.httpCode == 0) {
            // 0 signifies network failure; send -1 instead
            result.httpCode = NETWORK_ERROR;
        }

        // A device counts as deauthorized only when it is authenticated now with the user secret
        // the request carried, the status is 400, and the parsed error code is NOT_AUTHORIZED.
        // DEREGISTERED and deauthorized() go out before the result itself is posted.
        if (mConfig.isAuthenticated() && mSentUserSecret != null
                && mSentUserSecret.equals(mConfig.getUserSecret()) &&
                result.httpCode == HttpURLConnection.HTTP_BAD_REQUEST &&
                isDeauthorizingResponse(result)) {

            CLog.i(TAG, "User deauthorized");

            // announce that the device was deregistered
            BusProvider.getInstance().post(AuthStateChange.DEREGISTERED);

            if (mCallback != null) {
                mCallback.deauthorized(result);
            }
        }

        // The order is: bus, then callback, then the subclass hook, then the scheduler; the bus
        // and the callback get the result even when the task is inactive.
        BusProvider.getInstance().post(result);

        if (mCallback != null) {
            mCallback.post(result);
        }

        if (mIsActive) {
            onPostExecuteCallback(result);
        }

        // tell the task scheduler that this task ended; every model shares the one scheduler
        mModel.getTaskScheduler().taskEnded(mCallerTag, result.httpCode == NETWORK_ERROR);
    }

    /**
     * True only for a parsed error body whose code is NOT_AUTHORIZED; with a null errorResult the
     * answer is false.
     */
    private boolean isDeauthorizingResponse(T response) {
        AppServerResponse r = (AppServerResponse)response;
        if (r.errorResult == null) {
            return false;
        }

        return r.errorResult.errorCode == AppServerErrorCode.NOT_AUTHORIZED;
    }

    /**
     * Reads a per-tag integer from the app's shared preferences, defaulting to 0 when none is
     * stored.
     */
    protected int getSequenceNumber(String tag) {
        return Sp.get().getInt(tag, 0);
    }

    /**
     * apply() writes to disk asynchronously, but a following getSequenceNumber already sees the
     * new value in memory.
     */
    protected void setSequenceNumber(String tag, int seqno) {
        SharedPreferences.Editor editor = Sp.get().edit();
        editor.putInt(tag, seqno);
        editor.apply();
    }
}
