/*
 * Base for one request to the configured app server: a subclass names the path and interprets the
 * parsed reply, and makeRequest does the rest. makeRequest checks for a network, then serializes
 * the optional request object with Gson into a POST body, or sends a GET when there is none. It
 * builds the URL from the configured endpoint, the path and any added parameters, and retries
 * doHttpRequest with pauses. doHttpRequest sends through one OkHttpClient shared by all tasks,
 * whose SSL socket factory comes from TrustKit for the endpoint host. It stores the status code,
 * parsed response and raw body for getCode, getResponse and getRawBody, and calls handleResult or
 * handleNetworkError.
 */
package com.talvario.drivewell.service.appserver;

import android.content.Context;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.ServiceConfiguration;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.ConnectionManager;
import com.talvario.drivewell.service.FilterEngineHolder;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class AppServerTask<S, T> {

    private final static String TAG = "AppServerTask";

    private static final MediaType JSON_HEADER = MediaType.parse( "application/json; charset=utf-8");
    private static final String TIMESTAMP_HEADER = "X-Cmt-Timestamp";

    /**
     * Created lazily by getHttpClient and reused by every task; it is never replaced once set, so
     * its SSL factory stays the one built for the endpoint host read on first use.
     */
    private static OkHttpClient sHttpClient;

    final AppConfiguration mConfig;
    private final Context mContext;
    private final Type mPostDataType;
    private final Type mResponseType;

    private S mPostData;
    private T mResponse;
    /**
     * Raw text of the last parsed reply, read by getRawBody and logged by logRawHttp.
     */
    String mResponseBody;

    private Map<String, String> mParameters;

    /**
     * HTTP status of the most recent attempt, 0 until a response arrives.
     */
    int code = 0;

    public AppServerTask(Context context, S postData, Type postDataType, Type responseType) {
        mContext = context;
        mConfig = AppConfiguration.getConfiguration(context);
        mPostData = postData;
        mPostDataType = postDataType;
        mResponseType = responseType;
    }

    public String getParameterString() {
        // Pairs are appended in HashMap iteration order, so a=1 and b=2 give "?a=1&b=2" or
        // "?b=2&a=1"; no parameters give an empty string.
        if (mParameters == null || mParameters.size() == 0) {
            return "";
        }

        StringBuilder paramSB = new StringBuilder();
        paramSB.append("?");
        for (Map.Entry<String, String> e : mParameters.entrySet()) {
            // A length above 1 means at least one pair already follows the "?", so every pair
            // after the first is preceded by "&".
            if (paramSB.length() > 1) paramSB.append("&");
            paramSB.append(e.getKey() + "=" + e.getValue());
        }
        return paramSB.toString();
    }

    protected int getSequenceNumber(String tag) {
        int id = Sp.get().getInt(tag, 0);
        return id;
    }

    protected void addParameter(String key, String value) {
        if (mParameters == null) {
            // The map is created on first use, so a task with no parameters keeps it null; a
            // repeated key keeps its last value.
            mParameters = new HashMap<String, String>();
        }
        mParameters.put(key, value);
    }

    public S getRequest() {
        return mPostData;
    }

    /**
     * get response after a successful request has been made
     */
    public T getResponse() {
        return mResponse;
    }

    /**
     * main engine of a task to make the request
     * Subclasses can parse any response into a T
     *
     * Makes up to getRequestAttempts()+1 attempts (normally 4), sleeping 5s after each failed attempt.
     * Stops early on SUCCESS or NO_CREDENTIALS.
     */
    public NetworkResultStatus makeRequest() {

        // Without any network, no request or retry is attempted.
        if (!ConnectionManager.get(mContext).isAnyNetworkAvailable()) {
            return NetworkResultStatus.NO_NETWORK;
        }

        String httpMethod = null;
        String exceptionResponse = null;

        String json = null;
        if (mPostData != null) {
            try {
                // The subclass hook postProcessJson may rewrite the serialized body; a
                // JsonSyntaxException from either step ends the request as LOCAL_FAILURE before
                // any attempt.
                json = postProcessJson(CmtService.getGson().toJson(mPostData, mPostDataType), mPostData);
                httpMethod = "POST";
            } catch (JsonSyntaxException e) {
                CLog.e(TAG, "Could not send valid request to server ", e);
                return NetworkResultStatus.LOCAL_FAILURE;
            }
        } else {
            httpMethod = "GET";
        }

        String endpoint = mConfig.getEndpoint() + getPath() + getParameterString();

        // An endpoint ending in "com/" followed by a path starting with "/" would give "com//",
        // which becomes "com/"; a doubled slash after any other host ending is left as is.
        endpoint = endpoint.replace("com//", "com/");

        URL url = null;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            CLog.w(TAG, "makeRequest somehow put together a malformed upload url");
            return NetworkResultStatus.LOCAL_FAILURE;
        }

        // Stays NETWORK_FAILURE if every attempt throws; after a thrown attempt it keeps the
        // previous attempt's result.
        NetworkResultStatus netResult = NetworkResultStatus.NETWORK_FAILURE;

        int attempts = getRequestAttempts();

        // With the default getRequestAttempts of 3, the loop runs with attempts at 3, 2, 1 and 0,
        // so up to four requests are made. A 5 second sleep follows each of the first three
        // failures and none follows the last, about 15 seconds of waiting in all.
        while(attempts>=0){
            attempts--;
            try {
                netResult = doHttpRequest(httpMethod, url, json);
                if (netResult == NetworkResultStatus.SUCCESS) {
                    break;
                }
                // NO_CREDENTIALS, which doHttpRequest returns for any 4xx status, also ends the
                // loop, so every other result and any exception is retried.
                if(netResult== NetworkResultStatus.NO_CREDENTIALS){
                    break;
                }
            } catch (Exception e) {
                // Only the text of the last exception is kept for the failure log.
                exceptionResponse = e.toString();
            }
            if(attempts>=0) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // An interrupted sleep keeps the interrupt and stops retrying.
                    CLog.w(TAG, "Exception sleeping in network wait");
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        if (netResult != NetworkResultStatus.SUCCESS) {
            CLog.w(TAG, netResult + (exceptionResponse != null ? " " + exceptionResponse : "") + " " + endpoint);
        }
        return netResult;
    }

    /**
     * return the shared http client, creating it on first use
     */
    private OkHttpClient getHttpClient() {
        // Creation happens under a lock on mConfig, so concurrent tasks sharing that configuration
        // object do not each build a client.
        synchronized (mConfig) {
            if (sHttpClient == null) {
                // The pinned host is taken from the configuration returned by the no-argument
                // getConfiguration, not from mConfig.
                AppConfiguration config = AppConfiguration.getConfiguration();
                com.datatheorem.android.trustkit.TrustKit tk = config.getTrustKitInstance();

                URL endpoint = null;
                try {
                    endpoint = new URL(config.getEndpoint());
                } catch (MalformedURLException e) {
                    CLog.e(TAG, e.toString());
                    // On a malformed endpoint nothing is cached, so the next call tries to build
                    // the client again.
                    return null;
                }

                String host = endpoint.getHost();
                sHttpClient = new OkHttpClient().newBuilder()
                        .sslSocketFactory(tk.getSSLSocketFactory(host))
                        .build();
            }
            return sHttpClient;
        }
    }

    private NetworkResultStatus doHttpRequest(String httpMethod, URL url, String json)
                    throws IOException {

        OkHttpClient client = getHttpClient();
        Response response = null;

        NetworkResultStatus result = NetworkResultStatus.NETWORK_FAILURE;

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        // These headers go on every request, GET or POST; the user id header is added only when a
        // user secret is set.
        builder.header("X-Cmt-Api-Key", mConfig.getApiKey());
        builder.header("X-Cmt-Deviceid", mConfig.getDeviceID());
        builder.header("X-Cmt-Version", mConfig.getAppVersion() + "/android/" + mConfig.getSdkVersion());
        builder.header("X-Cmt-Locale", Locale.getDefault().toString());
        String userSecret = mConfig.getUserSecret();
        if(null!= userSecret) {
            builder.header("X-Cmt-Userid", userSecret);
        }


        try {
            if (json != null) {
                // Bodies longer than 1024 characters are gzip-compressed and marked with
                // Content-Encoding gzip, and shorter ones are sent as plain JSON. With no json, no
                // body is set and the builder's default GET is used.
                if (json.length() > 1024) {

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    GZIPOutputStream gzipStream   = new GZIPOutputStream(baos);
                    gzipStream.write(json.getBytes("UTF-8"));
                    gzipStream.close();

                    builder.post(RequestBody.create(JSON_HEADER, baos.toByteArray()));
                    builder.addHeader("Content-Encoding", "gzip");
                } else {
                    builder.post(RequestBody.create(JSON_HEADER, json));
                }
            }

            response = client.newCall(builder.build()).execute();

            // code is set from every response, so getCode reports the last attempt's status even
            // when it failed.
            code = response.code();
            // isSuccessful covers 200 to 299 only; the clock is updated from these replies before
            // the body is read.
            if (response.isSuccessful()) {
                updateClock(response);

                int nRead;
                char[] data = new char[4096];
                StringBuilder sb = new StringBuilder();
                Reader buffer = response.body().charStream();
                // Reads the whole body in 4096-character chunks until read returns -1.
                do {
                    nRead = buffer.read(data);
                    if (nRead > 0){
                        sb.append(data, 0, nRead);
                    }
                } while (nRead >= 0);
                String result_s = sb.toString();

                // A body of zero or one character, or a task with no response type, calls
                // handleResult with null. Otherwise the parsed object goes to mResponse and its
                // raw text to mResponseBody before handleResult decides the status.
                if (result_s.length() > 1 && mResponseType != null) {
                    try {
                        mResponse = CmtService.getGson().fromJson(result_s, mResponseType);
                        mResponseBody = result_s;
                        result = handleResult(mResponse);
                    } catch (JsonSyntaxException e) {
                        CLog.e(TAG, "Json exception parsing result", e);
                        result = NetworkResultStatus.LOCAL_FAILURE;
                    }
                }
                else {
                    result = handleResult(null);
                }
            }
            else if (code >= 400 && code < 500) {
                // Any 4xx status gives NO_CREDENTIALS after handleNetworkError, which stops
                // makeRequest from retrying.
                CLog.i(TAG, "NO_CREDENTIALS response " + response.message() + " " + response.body().toString());
                handleNetworkError(code);
                result = NetworkResultStatus.NO_CREDENTIALS;
            }
            else if (code >= 500 && code < 600) {
                // A 5xx status is passed to handleNetworkError but leaves the result at
                // NETWORK_FAILURE, so makeRequest retries it.
                handleNetworkError(code);
            }
            else {
                // Any remaining status, such as a 3xx reply that was not followed, counts as
                // LOCAL_FAILURE.
                result = NetworkResultStatus.LOCAL_FAILURE;
            }
        }

            /* log all outgoing requests and responses */
        finally {
            // Runs on success, failure and exceptions alike, and closing the body here releases
            // the connection even when reading or parsing fails.
            logRawHttp(code, httpMethod, url, json, mResponseBody);
            if (response != null) {
                ResponseBody body = response.body();
                if (body != null) {
                    body.close();
                }
            }
        }
        return result;
    }

    /**
     * the raw json response body, not the parsed object
     */
    public String getRawBody() {
        return mResponseBody;
    }

    private void logRawHttp(int code, String httpMethod, URL url, String json, String json_resp) {
        // Output depends on the ServiceConfiguration.LOG_RAW_HTTP flag and includes the request
        // JSON and the last stored response body.
        if (ServiceConfiguration.LOG_RAW_HTTP) {
            CLog.i(TAG, code + " " + httpMethod + " " + url.toString() + " " + json + " " + json_resp);
        }
    }

    private void updateClock(Response response) {

        // Server time is applied only once the filter engine exists; before that, or when the
        // header is missing or not a whole number, nothing is changed.
        FilterEngineIF feif = FilterEngineHolder.getEngineIfInitialized();
        if(null==feif){
            //dont bother we havent created it
            return;
        }
        String timeStampStr = response.header(TIMESTAMP_HEADER);
        if (timeStampStr == null) {
            return;
        }

        long timeStamp;
        try {
            timeStamp = Long.parseLong(timeStampStr);
        }
        catch (NumberFormatException nfe) {
            CLog.e(TAG, "Failed to updateClock " + timeStampStr);
            return;
        }
        // The same parsed value goes to Clock and then to the filter engine.
        Clock.setTimeFromServer(timeStamp);
        feif.pushServerTimestamp(timeStamp);
    }

    public Context getContext() {
        return mContext;
    }

    public abstract String getPath();

    /**
     * Additional processing of request json string before it is sent to the server.
     *
     * @param json
     *      The serialized json string to be processed.
     * @param data
     *      The object to be serialized. It may provide additional information that can decide how should the json be processed.
     * @return
     *      The original json string is returned by default.
     * */
    public String postProcessJson(String json, S data) {
        return json;
    }

    /**
     * handle the parsed response of a successful request
     *
     * @param status
     *      the parsed response, or null when the body is empty or no response type is set
     */
    public abstract NetworkResultStatus handleResult(T status);

    public abstract void handleNetworkError(int statusCode);

    public abstract String getTag();

    public int getCode() {
        return code;
    }

    public int getRequestAttempts() {
        // This is the number of retries, not attempts: makeRequest makes this value plus one
        // attempts, so a subclass returning 0 gets a single try with no sleep.
        return 3;//4 is base plus retries
    }
}
