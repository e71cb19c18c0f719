/*
 * Stand-in for the app server: the app's REST server, which can't be had, rebuilt as a small
 * HTTPS server on the JDK's com.sun.net.httpserver. It serves https://localhost (port 443) with
 * its own self-signed certificate (server.p12 beside this file) and only the /mobile/v3/ calls
 * the app makes, each worked out from the request and the server's own state and settings.
 * Mail it would send (a login PIN) goes to its log. Start it with main() or, in a test JVM,
 * with start()/stop(); a test adds trips with addTrip() (their routes and events with setTripData()),
 * off-duty periods with addStandbyTime(), vehicles with addVehicle(), backdates an account with
 * backdate() and has a friend accept an invitation with acceptInvite().
 */
package com.talvario.drivewell.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AppServer {

    public static final int PORT = 443;
    static final String PATH_PREFIX = "/mobile/v3/";

    // The certificate names DNS:localhost and IP:127.0.0.1; the app trusts it through
    // res/xml/network_security_config.xml, a test JVM through javax.net.ssl.trustStore.
    private static final String KEYSTORE = System.getProperty("stubserver.keystore",
            "stubs/com/talvario/drivewell/stubserver/server.p12");
    private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

    // Error codes as the app's AppServerErrorCode numbers them
    static final int ALREADY_REGISTERED = 1;
    static final int ACCOUNT_NOT_FOUND = 3;
    static final int AUTH_CODE_EXPIRED = 4;
    static final int WRONG_AUTH_CODE = 5;
    static final int UNIQUENESS_FAILURE = 7;
    static final int BAD_REQUEST = 8;
    static final int UNIMPLEMENTED = 9;
    static final int NOT_AUTHORIZED = 10;
    static final int INVALID_ENROLLMENT = 25;
    static final int INSUFFICIENT_BALANCE = 70;

    static final Gson GSON = new Gson();

    private static HttpsServer sServer;
    private static ExecutorService sExecutor;
    private static AppServer sInstance;

    /**
     * One call of the app: what it sent, and the account its X-Cmt-Userid names (null on open
     * endpoints).
     */
    static final class Call {
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final Headers headers;
        final JsonObject body;
        byte[] file;  // the body of a file upload, as it came
        Accounts.Session session;

        Call(String method, String path, Headers headers, JsonObject body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        /** The address the app reached this server at, e.g. https://localhost/mobile/v3/. */
        String base() {
            return "https://" + headers.getFirst("Host") + PATH_PREFIX;
        }

        String deviceId() {
            return headers.getFirst("X-Cmt-Deviceid");
        }

        String string(String key) {
            JsonElement e = body.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
    }

    /** Answers with a JsonElement, a byte[] that is sent as a PNG image, or a String sent as an HTML page. */
    interface Endpoint {
        Object handle(Call call) throws ApiError;
    }

    /** An answer with an error body {"error_code": n, "error_message": "..."}. */
    static final class ApiError extends Exception {
        final int httpCode;
        final int errorCode;
        String code;

        ApiError(int httpCode, int errorCode, String message) {
            super(message);
            this.httpCode = httpCode;
            this.errorCode = errorCode;
        }

        ApiError(int errorCode, String message) {
            this(400, errorCode, message);
        }

        /** An error with a name, as the groups calls answer ({"code": "...", "message": "..."}). */
        ApiError(int httpCode, int errorCode, String code, String message) {
            this(httpCode, errorCode, message);
            this.code = code;
        }
    }

    private static final class Route {
        final boolean authenticated;
        final Endpoint endpoint;
        boolean file;  // the body is a file, not JSON

        Route(boolean authenticated, Endpoint endpoint) {
            this.authenticated = authenticated;
            this.endpoint = endpoint;
        }
    }

    private final Map<String, Route> mRoutes = new HashMap<>();
    private final Accounts mAccounts = new Accounts(this);
    private final Trips mTrips = new Trips(this, mAccounts);
    private final Social mSocial = new Social(this, mAccounts);
    private final Content mContent = new Content(this);
    private final Rewards mRewards = new Rewards(this);
    private final Recording mRecording = new Recording(this, mAccounts);
    private final Tags mTags = new Tags(this, mAccounts);
    private final List<String[]> mOutbox = new ArrayList<>();
    private final Map<String, Integer> mRequests = new HashMap<>();  // answered requests by path

    private AppServer() {
    }

    /**
     * Adds an endpoint at /mobile/v3/NAME; an authenticated one needs a known X-Cmt-Userid. A NAME
     * ending in "/" takes every path below it.
     */
    void route(String name, boolean authenticated, Endpoint endpoint) {
        mRoutes.put(PATH_PREFIX + name, new Route(authenticated, endpoint));
    }

    /** Adds an open endpoint at /mobile/v3/NAME that takes a file as its body (Call.file). */
    void routeFile(String name, Endpoint endpoint) {
        route(name, false, endpoint);
        mRoutes.get(PATH_PREFIX + name).file = true;
    }

    /** Sends mail the only way a stand-in can: to its log, where the user reads it. */
    void mail(String to, String subject, String text) {
        synchronized (mOutbox) {
            mOutbox.add(new String[] {to, text});
        }
        log("MAIL to " + to + " | " + subject + " | " + text);
    }

    /** Starts the server on port 443 of this machine, once; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (sServer != null) {
            return;
        }
        AppServer server = new AppServer();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", server::serve);
        sExecutor = Executors.newFixedThreadPool(4);
        https.setExecutor(sExecutor);
        https.start();
        sInstance = server;
        sServer = https;
        log("serving https://localhost:" + PORT + PATH_PREFIX);
    }

    /** Stops the server and drops its state. */
    public static synchronized void stop() {
        if (sServer == null) {
            return;
        }
        sServer.stop(0);
        sExecutor.shutdownNow();
        sServer = null;
        sInstance = null;
    }

    /** The texts of the mail sent to an address, oldest first (empty when none or stopped). */
    public static synchronized List<String> mailTo(String address) {
        List<String> texts = new ArrayList<>();
        if (sInstance != null) {
            synchronized (sInstance.mOutbox) {
                for (String[] m : sInstance.mOutbox) {
                    if (m[0].equalsIgnoreCase(address)) {
                        texts.add(m[1]);
                    }
                }
            }
        }
        return texts;
    }

    /** How many requests the server has answered at /mobile/v3/NAME. */
    public static synchronized int requestCount(String name) {
        if (sInstance == null) {
            return 0;
        }
        synchronized (sInstance.mRequests) {
            Integer n = sInstance.mRequests.get(PATH_PREFIX + name);
            return n == null ? 0 : n;
        }
    }

    /** Signs the account with this e-mail out on every device (its user secrets stop working). */
    public static synchronized void revoke(String email) {
        if (sInstance != null) {
            sInstance.mAccounts.revoke(email);
        }
    }

    /** Ends the trial of the account with this e-mail (its expiration_datetime becomes yesterday). */
    public static synchronized void endTrial(String email) {
        if (sInstance != null) {
            try {
                sInstance.mAccounts.endTrial(email);
            } catch (ApiError e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }
    }

    /**
     * A trip of the account with this e-mail, as the recording service would have uploaded it:
     * its times, its distance and its events (codes as MapEventType numbers them: 1 hard brake,
     * 2 hard acceleration, 3 hard turn, 4 speeding, 5 phone moved). The server scores it by its own
     * rule. Returns the new drive id.
     */
    public static synchronized String addTrip(String email, long startMs, long endMs, double distanceKm, int... events) {
        if (sInstance == null) {
            throw new IllegalStateException("server not started");
        }
        synchronized (sInstance.mAccounts) {
            return sInstance.mTrips.add(email, startMs, endMs, distanceKm, events);
        }
    }

    /** The texts of the logs that the device with this id uploaded, in the order of their names. */
    public static synchronized List<String> logs(String deviceId) {
        List<String> logs = new ArrayList<>();
        synchronized (sInstance.mAccounts) {
            for (Map.Entry<String, byte[]> log : new java.util.TreeMap<>(sInstance.mRecording.mLogs).entrySet()) {
                if (log.getKey().startsWith(deviceId + "/")) {
                    logs.add(new String(log.getValue(), StandardCharsets.UTF_8));
                }
            }
        }
        return logs;
    }

    /** The panic alerts that the trips of the account with this e-mail carried, as uploaded. */
    public static synchronized List<String> panicAlerts(String email) {
        return tripRecords(email, trip -> trip.panicAlerts);
    }

    /** The outcomes of tag firmware updates that the trips of the account with this e-mail carried, as uploaded. */
    public static synchronized List<String> firmwareUpdates(String email) {
        return tripRecords(email, trip -> trip.firmwareUpdates);
    }

    private static List<String> tripRecords(String email, java.util.function.Function<Trips.Trip, List<JsonObject>> records) {
        List<String> all = new ArrayList<>();
        synchronized (sInstance.mAccounts) {
            for (Trips.Trip trip : sInstance.mAccounts.find(email).trips) {
                for (JsonObject record : records.apply(trip)) {
                    all.add(record.toString());
                }
            }
        }
        return all;
    }

    /** The impacts that the account with this e-mail reported, each once, as first sent. */
    public static synchronized List<String> impacts(String email) {
        synchronized (sInstance.mAccounts) {
            List<String> impacts = new ArrayList<>();
            for (JsonObject impact : sInstance.mAccounts.find(email).impactAlerts.values()) {
                impacts.add(impact.toString());
            }
            return impacts;
        }
    }

    /**
     * The route and events of a trip of the account with this e-mail, as its uploaded tick files
     * carry them: route points {time ms, lat, lon, speed m/s}, events {event code, time ms, lat, lon}.
     */
    public static synchronized void setTripData(String email, String driveId, List<double[]> route, List<double[]> events) {
        if (sInstance == null) {
            throw new IllegalStateException("server not started");
        }
        synchronized (sInstance.mAccounts) {
            try {
                Trips.Trip trip = Trips.trip(sInstance.mAccounts.findByEmail(email), driveId);
                trip.route.addAll(route);
                trip.eventPoints.addAll(events);
            } catch (ApiError e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }
    }

    /** The label that the server keeps for a trip of the account with this e-mail, as JSON; null for none. */
    public static synchronized String driveLabel(String email, String driveId) {
        if (sInstance == null) {
            throw new IllegalStateException("server not started");
        }
        synchronized (sInstance.mAccounts) {
            try {
                JsonObject label = sInstance.mAccounts.findByEmail(email).driveLabels.get(driveId);
                return label == null ? null : label.toString();
            } catch (ApiError e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }
    }

    /**
     * An off-duty period of the account with this e-mail, as the fleet's manager would set it:
     * get_recording_schedule hands it to the recording service.
     */
    public static synchronized void addStandbyTime(String email, long startMs, long endMs) {
        if (sInstance == null || endMs <= startMs) {
            throw new IllegalStateException("server not started, or a period that ends before it starts");
        }
        synchronized (sInstance.mAccounts) {
            try {
                sInstance.mAccounts.findByEmail(email).standbyTimes.add(new long[] {startMs, endMs});
            } catch (ApiError e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }
    }

    /**
     * Moves the start of the account with this e-mail back by days, as if it had been made then
     * (its trial's end stays): the rewards intervals of those days have ended.
     */
    public static synchronized void backdate(String email, int days) {
        synchronized (sInstance.mAccounts) {
            try {
                sInstance.mAccounts.findByEmail(email).startRecordingMs -= TimeUnit.DAYS.toMillis(days);
            } catch (ApiError e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }
    }

    /**
     * A vehicle of the account with this e-mail, as the user would have added it, with this tag
     * linked (or none for null). Returns its short vehicle id.
     */
    public static synchronized long addVehicle(String email, String nickname, String tagMac) {
        if (sInstance == null) {
            throw new IllegalStateException("server not started");
        }
        synchronized (sInstance.mAccounts) {
            try {
                return sInstance.mAccounts.addVehicle(sInstance.mAccounts.findByEmail(email), nickname, tagMac);
            } catch (ApiError e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }
    }

    /**
     * The user with this e-mail (a new account when there is none) opens a friend invitation
     * link in their app, which accepts it.
     */
    public static synchronized void acceptInvite(String email, String link) {
        synchronized (sInstance.mAccounts) {
            try {
                Accounts.Account account = sInstance.mAccounts.find(email);
                sInstance.mSocial.accept(account != null ? account : sInstance.mAccounts.create(email, new JsonObject()), link);
            } catch (ApiError e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }
    }

    /** How many sightings of the tag with this MAC phones reported (svr_alert). */
    public static synchronized int sightings(String tagMac) {
        if (sInstance == null) {
            return 0;
        }
        synchronized (sInstance.mAccounts) {
            return sInstance.mTags.sightings(tagMac);
        }
    }

    public static void main(String[] args) throws IOException {
        start();
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("keystore " + KEYSTORE, e);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        Object answer;
        try {
            Route route = mRoutes.get(path);
            for (Map.Entry<String, Route> r : mRoutes.entrySet()) {
                if (route == null && r.getKey().endsWith("/") && path.startsWith(r.getKey())) {
                    route = r.getValue();
                }
            }
            byte[] bytes = readBody(exchange);
            Call call = new Call(exchange.getRequestMethod(), path, exchange.getRequestHeaders(),
                    route != null && route.file ? new JsonObject() : parseBody(bytes));
            call.file = bytes;
            parseQuery(exchange.getRequestURI().getRawQuery(), call.query);
            // A user secret that the server doesn't know (or revoked) is refused wherever it is
            // sent; authenticated endpoints need a known one.
            String secret = call.headers.getFirst("X-Cmt-Userid");
            call.session = mAccounts.session(secret);
            if ((secret != null || (route != null && route.authenticated)) && call.session == null) {
                throw new ApiError(NOT_AUTHORIZED, "not authorized");
            }
            if (route == null) {
                throw new ApiError(404, UNIMPLEMENTED, "no endpoint " + path);
            }
            synchronized (mAccounts) {  // one request at a time works on the state
                answer = route.endpoint.handle(call);
            }
        } catch (ApiError e) {
            status = e.httpCode;
            JsonObject error = new JsonObject();
            if (e.code == null) {
                error.addProperty("error_code", e.errorCode);
                error.addProperty("error_message", e.getMessage());
            } else {
                // the groups calls answer in their own form, which GroupException reads
                error.addProperty("code", e.code);
                error.addProperty("message", e.getMessage());
            }
            answer = error;
        } catch (RuntimeException e) {
            status = 500;
            answer = new JsonObject();
            log("error in " + path + ": " + e);
        }
        boolean image = answer instanceof byte[];
        boolean page = answer instanceof String;
        byte[] out = image ? (byte[]) answer : (page ? (String) answer : GSON.toJson((JsonElement) answer)).getBytes(StandardCharsets.UTF_8);
        log(exchange.getRequestMethod() + " " + path + " -> " + status);
        synchronized (mRequests) {
            Integer n = mRequests.get(path);
            mRequests.put(path, n == null ? 1 : n + 1);
        }
        exchange.getResponseHeaders().set("Content-Type", image ? "image/png" : page ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.getResponseHeaders().set("X-Cmt-Timestamp", Long.toString(System.currentTimeMillis()));
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The body, gunzipped when Content-Encoding says gzip. */
    private static byte[] readBody(HttpExchange exchange) throws ApiError {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new ApiError(BAD_REQUEST, "unreadable body: " + e);
        }
        return bytes.toByteArray();
    }

    /** The JSON body; an empty body gives {}. */
    private static JsonObject parseBody(byte[] bytes) throws ApiError {
        String text = new String(bytes, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement json = new JsonParser().parse(text);
            if (!json.isJsonObject()) {
                throw new ApiError(BAD_REQUEST, "body is not a JSON object");
            }
            return json.getAsJsonObject();
        } catch (JsonParseException e) {
            throw new ApiError(BAD_REQUEST, "body is not JSON");
        }
    }

    private static void parseQuery(String rawQuery, Map<String, String> into) throws IOException {
        if (rawQuery == null) {
            return;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** Dates as the app's Gson reads them: ISO 8601 in UTC. */
    static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** A JSON object from key, value pairs; values are JSON elements, strings, numbers or booleans. */
    static JsonObject json(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            o.add((String) keysAndValues[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    /** A member of a JSON object as a string; null when it is absent, null or not a value. */
    static String string(JsonElement o, String key) {
        JsonElement e = o != null && o.isJsonObject() ? o.getAsJsonObject().get(key) : null;
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    /** The array a request body holds under key; a request without one is refused. */
    static JsonArray array(JsonObject body, String key) throws ApiError {
        JsonElement e = body.get(key);
        if (e == null || !e.isJsonArray()) {
            throw new ApiError(BAD_REQUEST, key + " are required");
        }
        return e.getAsJsonArray();
    }

    static void log(String line) {
        System.out.println("[app-server] " + line);
    }
}
