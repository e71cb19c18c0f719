/*
 * Sends HTTP requests to a configured endpoint through one OkHttp client shared by every instance.
 * Results come back either as an RxJava Observable of body strings or as a blocking
 * SynchronousResponse. For GET, both paths first ask only the disk cache, accepting entries within
 * a max-stale window, and then make a normal network call; the Observable path emits the cached
 * body and then the network body if it differs, while the blocking path keeps the cached result
 * unless the network gives a new one. getRequestBuilder turns a relative path or full URL, query
 * maps and caller headers into a request carrying configuration headers, and getHttpClient builds
 * the shared client lazily under a static lock. Responses with status 400 or above are parsed as
 * AppServerResponseException where possible.
 */
package com.talvario.drivewell.model.react;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.model.AppModel;
import com.talvario.drivewell.model.types.AppServerResponseException;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.InternalConfiguration;
import com.datatheorem.android.trustkit.TrustKit;
import com.google.gson.JsonParseException;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PassThruRequester {
    private static final String TAG = "PassThru";
    private static final boolean DEBUG = false;

    /**
     * Defaults used by the two-argument constructor. The four-argument constructor takes stale
     * days before cache size, the reverse of this declaration order.
     */
    public static final int DEFAULT_MAX_CACHE_SIZE_MB = 10;
    public static final int DEFAULT_MAX_CACHE_STALE_DAYS = 3;

    /**
     * Each verb carries a status code exposed by getSuccessHttpResponseCode; the request methods
     * below judge success by the range 200 to 399 instead.
     */
    public static enum REQUEST_METHOD {
        GET(HttpURLConnection.HTTP_OK),
        POST(HttpURLConnection.HTTP_CREATED),
        PUT(HttpURLConnection.HTTP_OK),
        PATCH(HttpURLConnection.HTTP_OK),
        DELETE(HttpURLConnection.HTTP_NO_CONTENT);

        int successResponse;
        REQUEST_METHOD(int successResponse) {
            this.successResponse = successResponse;
        }

        public final int getSuccessHttpResponseCode() {
            return this.successResponse;
        }
    }

    /**
     * Media type given to every request body built in updateRequestBuilderMethod.
     */
    private static final MediaType JSON_HEADER = MediaType.parse("application/json; charset=utf-8");
    private final Context mContext;
    private final Configuration mConfig;

    /**
     * Guards lazy creation of the static client, so all instances share one client and one cache.
     * The instance that creates it first fixes the cache size and the host used for TrustKit
     * pinning.
     */
    private static final Object _sSync = new Object();
    private static OkHttpClient _sHttpClient = null;

    private int callCount = 0;
    /**
     * Counts calls to logCacheHitRates, one per request on either path, so that every tenth one is
     * logged.
     */
    private int mRequestCount = 0;
    public final int MAX_CACHE_SIZE_MB;
    public final int MAX_CACHE_STALE_DAYS;

    public PassThruRequester(@NonNull Context c, @NonNull Configuration config, int maxCacheStaleDays, int maxCacheSizeMb) {
        mContext = c;
        mConfig = config;
        MAX_CACHE_STALE_DAYS = maxCacheStaleDays;
        MAX_CACHE_SIZE_MB = maxCacheSizeMb;
    }

    public PassThruRequester(@NonNull Context c, @NonNull Configuration config) {
        this(c, config, DEFAULT_MAX_CACHE_STALE_DAYS, DEFAULT_MAX_CACHE_SIZE_MB);
    }

    /**
     * Nothing runs until subscription, and each subscribe performs a fresh blocking request on the
     * subscribing thread. Any exception thrown out of request reaches the subscriber through
     * onError.
     */
    public Observable<String> get(@NonNull final String path,
                                       final Map<String, String> queryParams,
                                       final Map<String, String> headers) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                try {
                    request(REQUEST_METHOD.GET, emitter, path, queryParams, headers, null);
                } catch (final Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Same deferred pattern as get, with content sent as a JSON body.
     */
    public Observable<String> post(@NonNull final String path,
                                        final Map<String, String> queryParams,
                                        final Map<String, String> headers,
                                        final String content) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                try {
                    request(REQUEST_METHOD.POST, emitter, path, queryParams, headers, content);
                } catch (final Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * General form of get and post for any REQUEST_METHOD; content is used only by the
     * body-carrying verbs.
     */
    public Observable<String> request(@NonNull final REQUEST_METHOD method,
                                           @NonNull final String path,
                                           final Map<String, String> queryParams,
                                           final Map<String, String> headers,
                                           final String content) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                try {
                    request(method, emitter, path, queryParams, headers, content);
                } catch (final Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Evicts every entry from the shared cache. It throws if the client cannot be built, for
     * example when the endpoint is not a valid URL, and does nothing when the client has no cache
     * because initialisation failed.
     */
    public void clearHttpCache() throws IOException {
        OkHttpClient client = getHttpClient();
        if (client == null) {
            throw new IOException("HTTP client unavailable");
        }
        Cache okCache = client.cache();
        if (okCache != null) {
            okCache.evictAll();
        }
    }

    // Blocking variant of request(): for GET the cached response is read first, then the network one
    public SynchronousResponse synchronousRequest(@NonNull final REQUEST_METHOD method,
                                                  @NonNull final String path,
                                                  final Map<String, String> queryParams,
                                                  final Map<String, String> headers,
                                                  final String content) {
        callCount++;

        Response okCachedResponse = null;
        Response okNonCachedResponse = null;
        SynchronousResponse response = null;

        try {
            OkHttpClient client = getHttpClient();
            if (client == null) {
                throw sneakyThrow(new IOException("HTTP client unavailable"));
            }
            // Counts this call toward the periodic cache statistics log.
            logCacheHitRates(client);

            IOException cacheFailure = null;
            boolean cacheOk = false;
            String responseString = null;
            try {
                if (REQUEST_METHOD.GET == method) {
                    Request.Builder builder = getRequestBuilder(path, queryParams, headers);

                    // onlyIfCached keeps this call off the network: OkHttp answers from cache or
                    // returns an unsuccessful 504. maxStale accepts entries up to
                    // MAX_CACHE_STALE_DAYS past expiry, which is three days by default.
                    CacheControl okCacheControl = new CacheControl.Builder()
                            .onlyIfCached()
                            .maxStale(MAX_CACHE_STALE_DAYS, TimeUnit.DAYS)
                            .build();
                    builder.cacheControl(okCacheControl).build();

                    updateRequestBuilderMethod(method, builder, content);
                    Request cachedRequest = builder.build();

                    // A successful cache answer becomes the provisional result with isCached set
                    // to true.
                    okCachedResponse = client.newCall(cachedRequest).execute();
                    if (okCachedResponse.isSuccessful()) {
                        responseString = okCachedResponse.body().string();
                        response = SynchronousResponse.create(responseString, true, okCachedResponse.code());
                        cacheOk = true;
                    }
                }
            } catch (IOException e) {
                // The failure is stored and rethrown inside the next try. There cacheOk is still
                // false, so the exception propagates to the caller.
                cacheFailure = e;
            }

            try {
                if (cacheFailure != null) {
                    throw cacheFailure;
                }
                // A fresh builder without the cache-only control, so normal HTTP caching rules
                // apply to this call.
                Request.Builder builder = getRequestBuilder(path, queryParams, headers);

                updateRequestBuilderMethod(method, builder, content);
                Request request = builder.build();

                okNonCachedResponse = client.newCall(request).execute();
                // Any status from 200 to 399 counts as success.
                if ((okNonCachedResponse.code() >= HttpURLConnection.HTTP_OK &&
                        okNonCachedResponse.code() < HttpURLConnection.HTTP_BAD_REQUEST)) {
                    responseString = okNonCachedResponse.body().string();
                    // The cached result is kept only for a GET with a cache hit whose network
                    // answer is either a 304 or the same body. Example: cached "A" and network 200
                    // with "B" gives ("B", false, 200).
                    if (response == null || REQUEST_METHOD.GET != method ||
                            !((okNonCachedResponse.networkResponse() != null && okNonCachedResponse.networkResponse().code() == HttpURLConnection.HTTP_NOT_MODIFIED) ||
                                    responseString.equals(response.response))) {
                        response = SynchronousResponse.create(responseString, false, okNonCachedResponse.code());
                    }
                } else {
                    responseString = okNonCachedResponse.body().string();
                    try {
                        AppServerResponseException ex = AppModel.getStandardGson()
                                .fromJson(responseString,
                                        AppServerResponseException.class);
                        // An empty body, or one without errorCode, is handled as a parse failure, so it comes back
                        // as an ordinary SynchronousResponse carrying the 4xx/5xx code. Callers
                        // must therefore check httpCode and not assume success.
                        if (ex == null || ex.errorCode == null) {
                            // this is probably a different type of json error response
                            throw new JsonParseException(responseString);
                        }
                        // The parsed server error gets the real status code and is thrown through
                        // sneakyThrow, so the method need not declare it.
                        ex.httpCode = okNonCachedResponse.code();
                        throw sneakyThrow(ex);
                    }
                    catch (JsonParseException je) {
                        // This response could be anything other than a regular app server ex response
                        response = SynchronousResponse.create(responseString, false, okNonCachedResponse.code());
                    }
                }
            } catch (IOException e) {
                // When a cached result exists, a network IOException is logged and the cached
                // SynchronousResponse is returned instead.
                if (!cacheOk) {
                    throw sneakyThrow(e);
                }
                Log.w(TAG, "ignoring because cache OK " + e.toString());
            }
        }
        finally {
            // Both bodies are closed whether or not they were read, so their connections are
            // released on every exit, including thrown exceptions.
            if (okCachedResponse != null) {
                ResponseBody responseBody = okCachedResponse.body();
                if (responseBody != null) {
                    responseBody.close();
                }
            }
            if (okNonCachedResponse != null) {
                ResponseBody responseBody = okNonCachedResponse.body();
                if (responseBody != null) {
                    responseBody.close();
                }
            }
        }
        return response;
    }

    /**
     * True when the trimmed path starts with "http" or "https". Such a path is parsed whole by
     * HttpUrl.get and does not use the configured endpoint host.
     */
    private boolean isFullUrlPath(@NonNull String path) {
        return (path.trim().indexOf("https") == 0 || path.trim().indexOf("http") == 0);
    }

    /**
     * Sets the verb and a JSON body. GET keeps the builder's default method, and DELETE sends a
     * body only when content is not null.
     */
    private void updateRequestBuilderMethod(@NonNull REQUEST_METHOD method, Request.Builder builder, String content) {
        switch (method) {
            case PATCH:
                builder.patch(RequestBody.create(JSON_HEADER, content));
                break;
            case PUT:
                builder.put(RequestBody.create(JSON_HEADER, content));
                break;
            case POST:
                builder.post(RequestBody.create(JSON_HEADER, content));
                break;
            case DELETE:
                if (content != null) {
                    builder.delete(RequestBody.create(JSON_HEADER, content));
                } else {
                    builder.delete();
                }
                break;
            case GET:
            default:
                break;
        }
    }

    /**
     * Hands the emitter at most two bodies: first the cached one for GET, then the network one.
     * onComplete() is called after a network success, or after a network IOException that follows a cache
     * hit.
     */
    private void request(@NonNull REQUEST_METHOD method, ObservableEmitter<String> emitter, final String path, final Map<String, String> queryParams, final Map<String, String> headers, String content) throws Exception {
        callCount++;

        boolean resultReturned = false;
        Response okCachedResponse = null;
        Response okNonCachedResponse = null;
        try {
            OkHttpClient client = getHttpClient();
            if (client == null) {
                // This is thrown outside the inner handlers, so it passes through the finally
                // block to the subscribe wrapper and becomes onError.
                throw new IOException("HTTP client unavailable");
            }
            logCacheHitRates(client);

            IOException cacheFailure = null;
            String responseString = null;
            try {
                if (REQUEST_METHOD.GET == method) {
                    Request.Builder builder = getRequestBuilder(path, queryParams, headers);

                    CacheControl okCacheControl = new CacheControl.Builder()
                            .onlyIfCached()
                            .maxStale(MAX_CACHE_STALE_DAYS, TimeUnit.DAYS)
                            .build();
                    builder.cacheControl(okCacheControl);

                    updateRequestBuilderMethod(method, builder, content);
                    Request cachedRequest = builder.build();

                    okCachedResponse = client.newCall(cachedRequest).execute();
                    if (okCachedResponse.isSuccessful()) {
                        responseString = okCachedResponse.body().string();
                        // The cached body is emitted at once, so a subscriber can use it before
                        // the network call finishes.
                        emitter.onNext(responseString);
                        resultReturned = true;
                    }
                }
            } catch (IOException e) {
                cacheFailure = e;
            }

            try {
                if (cacheFailure != null) {
                    throw cacheFailure;
                }

                Request.Builder builder = getRequestBuilder(path, queryParams, headers);

                updateRequestBuilderMethod(method, builder, content);
                Request request = builder.build();

                okNonCachedResponse = client.newCall(request).execute();
                if ((okNonCachedResponse.code() >= HttpURLConnection.HTTP_OK &&
                        okNonCachedResponse.code() < HttpURLConnection.HTTP_BAD_REQUEST)) {
                    String networkResponseString = okNonCachedResponse.body().string();
                    // On a cache miss responseString is null, so the network body is always
                    // emitted. On a hit, an identical body is suppressed; for example, cached "A"
                    // and network "A" give one onNext and then onComplete.
                    if (!networkResponseString.equals(responseString)) {
                        emitter.onNext(networkResponseString);
                    }

                    emitter.onComplete();
                } else {
                    // If parsing fails, or Gson returns null so that the httpCode assignment
                    // throws, that exception is the one thrown instead.
                    Exception ex;
                    try {
                        AppServerResponseException serverEx = AppModel.getStandardGson()
                                .fromJson(okNonCachedResponse.body().string(),
                                        AppServerResponseException.class);
                        ex = serverEx;
                        serverEx.httpCode = okNonCachedResponse.code();
                    } catch (Exception rfe) {
                        ex = rfe;
                    }
                    // Unless the thrown exception is an IOException, it skips the handler below
                    // and reaches the subscribe wrapper, which calls onError even after a cached
                    // body was emitted.
                    throw ex;
                }
            } catch (IOException e) {
                // After a cached body has been handed to the emitter, a network IOException is
                // logged and onComplete() is called instead of failing the stream.
                if (!resultReturned) {
                    throw e;
                } else {
                    Log.w(TAG, "ignoring because cache OK " + e.toString());
                    emitter.onComplete();
                }
            }
        }
        finally {
            if (okCachedResponse != null) {
                ResponseBody responseBody = okCachedResponse.body();
                if (responseBody != null) {
                    responseBody.close();
                }
            }

            if (okNonCachedResponse != null) {
                ResponseBody responseBody = okNonCachedResponse.body();
                if (responseBody != null) {
                    responseBody.close();
                }
            }
        }
    }

    /**
     * Log statistics about cache hit rates
     */
    private void logCacheHitRates(OkHttpClient client) {
        // Logs cumulative cache counters on calls 10, 20, 30 and so on of this instance.
        mRequestCount++;
        if (mRequestCount % 10 == 0) {
            Cache cache = client.cache();
            if (cache != null) {
                CLog.i(TAG, "cache" + " taskCount=" + mRequestCount + " hitCount=" + cache.hitCount() + " requestCount=" + cache.requestCount() + " networkCount=" + cache.networkCount());
            }
        }
    }

    /**
     * Strips one leading slash and splits a "/?" query suffix into a map. Example: "/trips/?a=1&b"
     * gives basePath "trips/" and queryParams {a="1", b=""}. A "?" not preceded by "/" stays in
     * the path, and "k=a=b" keeps only "a" as the value.
     */
    private PathSpec proprocessPath(String path) {

        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        final PathSpec pathSpec = new PathSpec();
        final Map<String, String> queryParams = new HashMap<String, String>();

        final int lastSlash = path.indexOf("/?");
        if (lastSlash >= 0) {
            final String queryPart = path.substring(lastSlash + 2);
            for (final String query : queryPart.split("&")) {
                final String[] queryPair = query.split("=");
                queryParams.put(queryPair[0].trim(), queryPair.length > 1 ? queryPair[1].trim() : "");
            }
            path = path.substring(0, lastSlash + 1);
        }
        pathSpec.basePath = path;
        pathSpec.queryParams = queryParams;
        return pathSpec;
    }

    /**
     * A full URL keeps its own query and adds the map entries to it. A relative path is built on
     * https with the endpoint host.
     */
    private Request.Builder getRequestBuilder(final String path, final Map<String, String> queryParams, final Map<String, String> headers) {
        Request.Builder builder = new Request.Builder();
        boolean isFullUlr = isFullUrlPath(path);
        HttpUrl.Builder httpUrlBuilder = new HttpUrl.Builder();
        Map<String, String> allQueryParams = queryParams;

        if (isFullUlr) {
            httpUrlBuilder = HttpUrl.get(path).newBuilder();
        } else {
            PathSpec pathSpec = proprocessPath(path);
            final String basePath = pathSpec.basePath;
            final Map<String, String> queryPathParams = pathSpec.queryParams;

            if (queryParams != null) {
                // putAll writes the path's parameters into the caller's map: same-named keys take
                // the path's value, and the caller's map keeps the added entries.
                queryParams.putAll(queryPathParams);
            } else {
                allQueryParams = queryPathParams;
            }

            httpUrlBuilder.scheme("https")
                    .host(mConfig.getEndpoint().replace("https://", ""))
                    .addPathSegments(basePath);
        }

        if (allQueryParams != null) {
            for (final Map.Entry<String, String> entry : allQueryParams.entrySet()) {
                httpUrlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        builder.url(httpUrlBuilder.build());

        // header() replaces any earlier value with the same name, so caller headers added later
        // override these configuration headers.
        builder.header("X-Cmt-Api-Key", mConfig.getApiKey());
        builder.header("X-Cmt-Deviceid", mConfig.getDeviceID());
        // Produces values such as "5.2/android/1.0" from the app version and the SDK version.
        builder.header("X-Cmt-Version", mConfig.getAppVersion() + "/android/" + mConfig.getSdkVersion());
        builder.header("X-Cmt-Locale", Locale.getDefault().toString());

        // The user header is sent only when a user secret is configured.
        String userSecret = mConfig.getUserSecret();
        if (userSecret != null) {
            builder.header("X-Cmt-Userid", userSecret);
        }

        // passed-in header values
        if (headers != null) {
            for (final Map.Entry<String, String> entry : headers.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
        }

        return builder;
    }

    /**
     * Builds the client once under _sSync. The cache size is megabytes times 1024 times 1024, for
     * example 10 giving 10485760 bytes. A malformed endpoint returns null without storing a
     * client, so a later call tries again. Any other exception stores a plain client without a
     * cache.
     */
    private OkHttpClient getHttpClient() {
        synchronized (_sSync) {
            if (_sHttpClient == null) {
                try {
                    File cacheDir = mContext.getDir("react_okhttp_cache", Context.MODE_PRIVATE);
                    Cache cache = new Cache(cacheDir, MAX_CACHE_SIZE_MB * 1024 * 1024);

                    try {
                        cache.initialize();
                    } catch (IOException e) {
                        CLog.e(TAG, "cache initialize", e);
                        // With a null cache, clientBuilder.cache(null) below yields a client that
                        // does no disk caching.
                        cache = null;
                    }

                    // Only an InternalConfiguration supplies a TrustKit instance.
                    TrustKit trustKitInstance = mConfig instanceof InternalConfiguration
                            ? ((InternalConfiguration) mConfig).getTrustKitInstance() : null;
                    URL domain;
                    String host;
                    try {
                        domain = new URL(mConfig.getEndpoint());
                        host = domain.getHost();
                    } catch (MalformedURLException e) {
                        CLog.e(TAG, "MalformedURLException", e);
                        return null;
                    }

                    OkHttpClient.Builder clientBuilder = new OkHttpClient()
                            .newBuilder();
                    if (trustKitInstance != null) {
                        // Pins TLS connections for the endpoint host through TrustKit's socket
                        // factory.
                        clientBuilder.sslSocketFactory(trustKitInstance.getSSLSocketFactory(host));
                    }
                    clientBuilder.cache(cache);
                    _sHttpClient = clientBuilder.build();
                } catch (Exception e) {
                    _sHttpClient = new OkHttpClient(); // uncached client
                    CLog.e(TAG, "getHttpClient", e);
                }
            }

            return _sHttpClient;
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Result of proprocessPath: the path without its "/?" query suffix, and the parameters parsed
     * from it.
     */
    public static class PathSpec {
        public String basePath;
        public Map<String, String> queryParams;
    }

    /**
     * Immutable result of synchronousRequest. isCached is true only when the body came from the
     * cache-only call, and httpCode may be 400 or above when an error body had no errorCode.
     */
    public static class SynchronousResponse {
        public final String response;
        public final boolean isCached;
        public final int httpCode;

        private SynchronousResponse(final String response, final boolean isCached, final int httpCode) {
            this.response = response;
            this.isCached = isCached;
            this.httpCode = httpCode;
        }

        public static SynchronousResponse create(String response, final boolean isCached, final int httpCode) {
            return new SynchronousResponse(response, isCached, httpCode);
        }
    }
}
