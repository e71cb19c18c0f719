/*
 * Stand-in for the app server (see AppServer): accounts, login PINs, sessions and profiles, and
 * the account endpoints. State lives in memory for as long as the server runs.
 */
package com.talvario.drivewell.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static com.talvario.drivewell.stubserver.AppServer.*;

final class Accounts {

    // The server's settings
    /** Length of the trial a new account gets, in days (-Dstubserver.trial_days=N). */
    static final int TRIAL_DAYS = Integer.getInteger("stubserver.trial_days", 30);
    static final int PIN_DIGITS = 4;
    static final long PIN_VALID_MS = TimeUnit.MINUTES.toMillis(15);
    static final int PIN_MAX_TRIES = 5;
    /** Enrollment codes that register_and_activate takes; each starts the standard trial. */
    static final String[] ENROLLMENT_CODES = {"IMPLICIT_ENROLLMENT_CODE"};
    /** Settings handed to the recording service by get_config, as strings. */
    static final String[][] DEVICE_CONFIG = {{"config_version", "1"}};
    /** The setting that turns stolen-vehicle-recovery scans on for every account (read at each get_config). */
    static final String SVR_ENABLED_SETTING = "stubserver.svr_enabled";

    /** Profile fields that only the server sets. */
    private static final String[] OWN_FIELDS = {"short_user_id", "start_recording_datetime", "expiration_datetime"};

    static final class Account {
        final long shortUserId;
        String email;
        final JsonObject profile = new JsonObject();  // what the app sent, less the server's own fields
        long startRecordingMs;
        long expirationMs;
        String facebookToken;
        String pin;
        long pinIssuedMs;
        int pinTries;
        final Map<String, JsonObject> deviceSettings = new HashMap<>();  // by device id
        final List<JsonObject> vehicles = new ArrayList<>();
        final List<Trips.Trip> trips = new ArrayList<>();  // in the order they came
        int driveSequence;  // the processing sequence of the last trip change
        final Map<String, JsonObject> driveLabels = new HashMap<>();  // the user's labels by drive id
        final Map<String, Long> badgeClaims = new HashMap<>();  // claim time by badge handle
        final List<Account> friends = new ArrayList<>();
        // What the recording service sent (Recording) and the rewards claimed (Rewards)
        final Map<String, Long> awsTokens = new HashMap<>();  // expiry by access key
        final Map<String, JsonObject> impactAlerts = new HashMap<>();  // by tag, trip, connection, impact
        final Map<String, JsonObject> liveLocations = new HashMap<>();  // the latest by tag MAC, or "phone"
        final Map<String, List<String>> uploads = new HashMap<>();  // uploaded datasets by drive id
        final List<long[]> standbyTimes = new ArrayList<>();  // off-duty periods: start, end
        final List<JsonObject> mapFeedback = new ArrayList<>();  // the user's feedback on trip events
        double rewardsClaimed;

        Account(long shortUserId, String email, long now) {
            this.shortUserId = shortUserId;
            this.email = email;
            this.startRecordingMs = now;
            this.expirationMs = now + TimeUnit.DAYS.toMillis(TRIAL_DAYS);
        }

        String username() {
            return field("username");
        }

        String field(String name) {
            JsonElement e = profile.get(name);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        /** The name others see: username, else first name, else the short user id. */
        String displayName() {
            String name = username() != null ? username() : field("first_name");
            return name != null ? name : "Driver " + shortUserId;
        }

        JsonObject profileJson() {
            JsonObject p = profile.deepCopy();
            p.addProperty("email", email);
            p.addProperty("short_user_id", shortUserId);
            p.addProperty("start_recording_datetime", date(startRecordingMs));
            p.addProperty("expiration_datetime", date(expirationMs));
            return p;
        }
    }

    /** A login on one device: the user secret that the app sends as X-Cmt-Userid. */
    static final class Session {
        final Account account;
        final String deviceId;

        Session(Account account, String deviceId) {
            this.account = account;
            this.deviceId = deviceId;
        }
    }

    private final AppServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Account> mByEmail = new HashMap<>();
    private final Map<String, Session> mSessions = new HashMap<>();
    private final Map<String, Account> mByDevice = new HashMap<>();  // self-authenticated devices
    private long mNextShortUserId = 1001;
    private long mNextVehicleId = 501;

    Accounts(AppServer server) {
        mServer = server;
        server.route("login_step1", false, this::requestPin);
        server.route("login_step2", false, this::login);
        server.route("register", false, this::register);
        server.route("register_and_activate", false, this::registerAndActivate);
        server.route("preregister", false, this::preregister);
        server.route("self_authenticate", false, this::selfAuthenticate);
        server.route("get_config", false, this::getConfig);
        server.route("get_profile", true, this::getProfile);
        server.route("update_profile", true, this::updateProfile);
        server.route("deauthorize_device", true, this::deauthorize);
        server.route("set_device_settings", true, this::setDeviceSettings);
        server.route("get_vehicles_v2", true, this::getVehicles);
        server.route("add_vehicle_v2", true, this::addVehicle);
    }

    synchronized Session session(String secret) {
        return secret == null ? null : mSessions.get(secret);
    }

    private synchronized JsonElement getProfile(Call c) {
        return c.session.account.profileJson();
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.US);
    }

    private synchronized JsonElement requestPin(Call c) throws ApiError {
        Account account = findByEmail(c.string("email"));
        StringBuilder pin = new StringBuilder();
        for (int i = 0; i < PIN_DIGITS; i++) {
            pin.append(mRandom.nextInt(10));
        }
        account.pin = pin.toString();
        account.pinIssuedMs = System.currentTimeMillis();
        account.pinTries = 0;
        mServer.mail(account.email, "Your login PIN", "Your login PIN is " + account.pin
                + ". It is valid for " + TimeUnit.MILLISECONDS.toMinutes(PIN_VALID_MS) + " minutes.");
        return new JsonObject();
    }

    private synchronized JsonElement login(Call c) throws ApiError {
        String facebookToken = c.string("facebook_token");
        Account account;
        if (c.string("email") == null && facebookToken != null) {
            account = null;
            for (Account a : mByEmail.values()) {
                if (facebookToken.equals(a.facebookToken)) {
                    account = a;
                }
            }
            if (account == null) {
                throw new ApiError(ACCOUNT_NOT_FOUND, "no account for this Facebook login");
            }
        } else {
            account = findByEmail(c.string("email"));
            String pin = c.string("pin");
            if (account.pin == null || System.currentTimeMillis() - account.pinIssuedMs > PIN_VALID_MS) {
                account.pin = null;
                throw new ApiError(AUTH_CODE_EXPIRED, "no valid PIN; request a new one");
            }
            if (!account.pin.equals(pin == null ? null : pin.trim())) {
                if (++account.pinTries >= PIN_MAX_TRIES) {
                    account.pin = null;
                }
                throw new ApiError(WRONG_AUTH_CODE, "wrong PIN");
            }
            account.pin = null;
        }
        return loginResponse(account, c, false);
    }

    private synchronized JsonElement register(Call c) throws ApiError {
        String email = c.string("email");
        if (email == null || !email.contains("@")) {
            throw new ApiError(BAD_REQUEST, "a valid email is required");
        }
        Account account = create(email, c.body);
        return loginResponse(account, c, true);
    }

    private synchronized JsonElement registerAndActivate(Call c) throws ApiError {
        String code = c.string("enrollment_code");
        boolean known = false;
        for (String k : ENROLLMENT_CODES) {
            known |= k.equals(code);
        }
        if (!known) {
            throw new ApiError(INVALID_ENROLLMENT, "unknown enrollment code");
        }
        JsonObject fields = c.body.deepCopy();
        fields.remove("enrollment_code");
        return register(new Call(c.method, c.path, c.headers, fields));
    }

    private synchronized JsonElement preregister(Call c) throws ApiError {
        String token = c.string("facebook_token");
        if (token == null) {
            throw new ApiError(BAD_REQUEST, "facebook_token is required");
        }
        for (Account a : mByEmail.values()) {
            if (token.equals(a.facebookToken)) {
                throw new ApiError(ALREADY_REGISTERED, "already registered");
            }
        }
        // A new Facebook user: the server knows nothing of them yet, so the profile is empty.
        JsonObject response = new JsonObject();
        response.add("profile", new JsonObject());
        return response;
    }

    /**
     * Signs in a device without a user's login: its first call makes an account for the device id
     * (no e-mail, the usual trial), later ones log in to that account again.
     */
    private synchronized JsonElement selfAuthenticate(Call c) throws ApiError {
        if (c.deviceId() == null) {
            throw new ApiError(BAD_REQUEST, "X-Cmt-Deviceid is required");
        }
        Account account = mByDevice.get(c.deviceId());
        boolean isNew = account == null;
        if (isNew) {
            account = new Account(mNextShortUserId, null, System.currentTimeMillis());
        }
        merge(account, c.body);
        if (isNew) {
            mNextShortUserId++;
            mByDevice.put(c.deviceId(), account);
            log("new account " + account.shortUserId + " for device " + c.deviceId() + ", trial until " + date(account.expirationMs));
        }
        return loginResponse(account, c, isNew);
    }

    /**
     * The settings, the addresses of the upload proxy and the remote-logging host (this server,
     * as the app reached it) and, for an account with off-duty periods, its fleet schedule.
     */
    private JsonElement getConfig(Call c) {
        JsonObject config = new JsonObject();
        for (String[] setting : DEVICE_CONFIG) {
            config.addProperty(setting[0], setting[1]);
        }
        config.addProperty("proxy_server_base_url", c.base() + "proxy");
        config.addProperty("remote_logging_base_url", c.base() + "logs");
        if (c.session != null && !c.session.account.standbyTimes.isEmpty()) {
            config.addProperty("enable_off_duty_schedule", "true");
        }
        if (Boolean.getBoolean(SVR_ENABLED_SETTING)) {
            config.addProperty("cmt_svr_enabled", "true");
        }
        return config;
    }

    private synchronized JsonElement updateProfile(Call c) throws ApiError {
        Account account = c.session.account;
        merge(account, c.body);
        return account.profileJson();
    }

    private synchronized JsonElement setDeviceSettings(Call c) {
        c.session.account.deviceSettings.put(String.valueOf(c.session.deviceId), c.body);
        return new JsonObject();
    }

    private synchronized JsonElement getVehicles(Call c) {
        JsonObject response = new JsonObject();
        response.add("vehicles", AppServer.GSON.toJsonTree(c.session.account.vehicles));
        return response;
    }

    /**
     * Keeps a new vehicle of the user under an id of the server's own; the user is its primary
     * driver, and it has no tag until one is linked (set_vehicle_tag_v2).
     */
    private synchronized JsonElement addVehicle(Call c) throws ApiError {
        JsonObject vehicle = c.body.deepCopy();
        vehicle.remove("tag_mac_address");
        vehicle.remove("tag_link_date");
        addVehicle(c.session.account, vehicle);
        return vehicle;
    }

    /** A vehicle with a tag (or none), as a test sets it up; returns its id. */
    synchronized long addVehicle(Account account, String nickname, String tagMac) throws ApiError {
        JsonObject vehicle = new JsonObject();
        vehicle.addProperty("nickname", nickname);
        vehicle.addProperty("vehicle_type", "CAR");
        vehicle.addProperty("tag_mac_address", tagMac);
        addVehicle(account, vehicle);
        return vehicle.get("short_vehicle_id").getAsLong();
    }

    private void addVehicle(Account account, JsonObject vehicle) throws ApiError {
        String nickname = string(vehicle, "nickname");
        if (nickname == null || nickname.trim().isEmpty()) {
            throw new ApiError(BAD_REQUEST, "a vehicle needs a nickname");
        }
        long id = mNextVehicleId++;
        vehicle.addProperty("short_vehicle_id", id);
        vehicle.addProperty("vehicle_id", "V" + id);
        vehicle.addProperty("primary_driver_short_user_id", account.shortUserId);
        account.vehicles.add(vehicle);
        log("vehicle " + id + " (" + nickname + ") added for user " + account.shortUserId);
    }

    private synchronized JsonElement deauthorize(Call c) {
        mSessions.values().remove(c.session);
        log("device " + c.session.deviceId + " of user " + c.session.account.shortUserId + " logged out");
        return new JsonObject();
    }

    /**
     * Ends the account's trial, as the server's administrator would: its last day was yesterday
     * (the app counts whole days left, so a trial that ends today still has today).
     */
    synchronized void endTrial(String email) throws ApiError {
        Account account = findByEmail(email);
        account.expirationMs = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1) - TimeUnit.MINUTES.toMillis(1);
        log("trial of " + email + " ended");
    }

    /** Signs an account out on every device, as the server's administrator would. */
    synchronized void revoke(String email) {
        Account account = mByEmail.get(key(email));
        mSessions.values().removeIf(session -> session.account == account);
        log("all logins of " + email + " revoked");
    }

    /** Every account, oldest first. */
    synchronized List<Account> all() {
        List<Account> accounts = new ArrayList<>(mByEmail.values());
        for (Account a : mByDevice.values()) {
            if (!accounts.contains(a)) {
                accounts.add(a);
            }
        }
        accounts.sort((a, b) -> Long.compare(a.shortUserId, b.shortUserId));
        return accounts;
    }

    /** The account with this username or e-mail, or null. */
    synchronized Account find(String usernameOrEmail) {
        for (Account a : mByEmail.values()) {
            if (usernameOrEmail.equalsIgnoreCase(a.username()) || key(usernameOrEmail).equals(key(a.email))) {
                return a;
            }
        }
        return null;
    }

    Account findByEmail(String email) throws ApiError {
        Account account = email == null ? null : mByEmail.get(key(email));
        if (account == null) {
            throw new ApiError(ACCOUNT_NOT_FOUND, "no account for " + email);
        }
        return account;
    }

    Account create(String email, JsonObject fields) throws ApiError {
        if (mByEmail.containsKey(key(email))) {
            throw new ApiError(ALREADY_REGISTERED, email + " is already registered");
        }
        Account account = new Account(mNextShortUserId, email.trim(), System.currentTimeMillis());
        merge(account, fields);
        mNextShortUserId++;
        mByEmail.put(key(email), account);
        log("new account " + account.shortUserId + " " + account.email + ", trial until " + date(account.expirationMs));
        return account;
    }

    /** Takes the app's profile fields; the server's own stay, e-mail and username stay unique. */
    private void merge(Account account, JsonObject fields) throws ApiError {
        String username = fields.has("username") && !fields.get("username").isJsonNull()
                ? fields.get("username").getAsString() : null;
        if (username != null) {
            for (Account a : mByEmail.values()) {
                if (a != account && username.equalsIgnoreCase(a.username())) {
                    throw new ApiError(UNIQUENESS_FAILURE, "username " + username + " is taken");
                }
            }
        }
        JsonElement email = fields.get("email");
        if (email != null && !email.isJsonNull() && !email.getAsString().contains("@")) {
            throw new ApiError(BAD_REQUEST, "a valid email is required");
        }
        if (email != null && !email.isJsonNull()
                && (account.email == null || !key(email.getAsString()).equals(key(account.email)))) {
            if (mByEmail.containsKey(key(email.getAsString()))) {
                throw new ApiError(UNIQUENESS_FAILURE, email.getAsString() + " is taken");
            }
            if (account.email != null) {
                mByEmail.remove(key(account.email));
            }
            account.email = email.getAsString().trim();
            mByEmail.put(key(account.email), account);
        }
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            boolean own = field.getKey().equals("email");
            for (String f : OWN_FIELDS) {
                own |= f.equals(field.getKey());
            }
            if (!own) {
                account.profile.add(field.getKey(), field.getValue() == null ? JsonNull.INSTANCE : field.getValue());
            }
        }
        JsonElement token = fields.get("facebook_token");
        if (token != null && !token.isJsonNull()) {
            account.facebookToken = token.getAsString();
        }
    }

    /** Logs the account in on the calling device with a new user secret. */
    private JsonObject loginResponse(Account account, Call c, boolean isNewUser) {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder secret = new StringBuilder();
        for (byte b : bytes) {
            secret.append(String.format("%02x", b));
        }
        mSessions.put(secret.toString(), new Session(account, c.deviceId()));
        JsonObject response = new JsonObject();
        response.addProperty("user_id", secret.toString());
        response.addProperty("is_new_user", isNewUser);
        response.add("profile", account.profileJson());
        return response;
    }
}
