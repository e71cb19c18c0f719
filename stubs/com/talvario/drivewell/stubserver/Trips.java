/*
 * Stand-in for the app server (see AppServer): the users' trips and what the server works out
 * from them by its own rules: each trip's score, the drive list and the trip labels, the user
 * summary, the leaderboards, badges, streaks, score history and personal insights, each trip's map
 * and the user's feedback on its events (mailed to support).
 */
package com.talvario.drivewell.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.ToDoubleFunction;

import static com.talvario.drivewell.stubserver.AppServer.*;

final class Trips {

    // The server's rules. Event codes as MapEventType numbers them.
    static final int BRAKE = 1;
    static final int ACCEL = 2;
    static final int TURN = 3;
    static final int SPEEDING = 4;
    static final int PHONE = 5;
    /** Points that a trip's score (100 at best) loses for each event, by event code. */
    static final int[] EVENT_PENALTY = {0, 5, 4, 3, 4, 6};
    /** Points lost for a trip that starts at night, from 22:00 to 5:00 UTC. */
    static final int NIGHT_PENALTY = 5;
    static final int NIGHT_FROM_HOUR = 22;
    static final int NIGHT_TO_HOUR = 5;
    /** Categories of streaks and score history (ScoreHistory.Handle names) and their events. */
    static final Object[][] CATEGORIES = {{"ACCELERATION", ACCEL}, {"BRAKING", BRAKE}, {"CORNERING", TURN},
            {"SPEEDING", SPEEDING}, {"DISTRACTION", PHONE}};
    /** Badges: handle, what counts and how many earn it. */
    static final Object[][] BADGES = {{"FIRST_TRIP", "trips", 1}, {"TEN_TRIPS", "trips", 10},
            {"HUNDRED_KM", "km", 100}, {"FIVE_SAFE_TRIPS", "safe trips", 5},
            {"TEN_PHONE_FREE_TRIPS", "phone-free trips", 10}};
    /** A safe trip scores at least this. */
    static final float SAFE_SCORE = 90;
    static final int INSIGHT_DAYS = 30;
    static final int LEADERBOARD_TOP = 10;
    static final long DAY_MS = TimeUnit.DAYS.toMillis(1);
    /** Where the users' feedback on the events of their trips is mailed. */
    static final String SUPPORT_EMAIL = System.getProperty("stubserver.support_email", "support@localhost");
    /** What the uploaded locations show: hard brakes, accelerations and turns (m/s²), speeding (m/s). */
    static final double HARD_BRAKE_MS2 = 3.5;
    static final double HARD_ACCEL_MS2 = 3.0;
    static final double HARD_TURN_MS2 = 4.0;
    static final double SPEED_LIMIT_MS = 36.1;

    /** A trip as the recording service uploaded it: times, distance and events. */
    static final class Trip {
        final String driveId;
        int sequence;
        final long startMs;
        final long endMs;
        final double distanceKm;
        final int[] events = new int[EVENT_PENALTY.length];  // count by event code
        /** The route that the uploaded tick files carry, a point each: {time ms, lat, lon, speed m/s}. */
        final List<double[]> route = new ArrayList<>();
        /** The events that the uploaded tick files carry, one each: {event code, time ms, lat, lon}. */
        final List<double[]> eventPoints = new ArrayList<>();

        /** Panic alerts raised during the trip, as uploaded. */
        final List<JsonObject> panicAlerts = new ArrayList<>();
        /** The outcomes of the tag's firmware updates that the phone reported during the trip, as uploaded. */
        final List<JsonObject> firmwareUpdates = new ArrayList<>();
        /** Built from the tag's trip log alone, with no route from the phone. */
        boolean tagOnly;

        Trip(long startMs, long endMs, double distanceKm) {
            this(UUID.randomUUID().toString(), startMs, endMs, distanceKm);
        }

        Trip(String driveId, long startMs, long endMs, double distanceKm) {
            this.driveId = driveId;
            this.startMs = startMs;
            this.endMs = endMs;
            this.distanceKm = distanceKm;
        }

        boolean night() {
            Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            start.setTimeInMillis(startMs);
            int hour = start.get(Calendar.HOUR_OF_DAY);
            return hour >= NIGHT_FROM_HOUR || hour < NIGHT_TO_HOUR;
        }

        /** 100, less the penalty of each event and of driving at night; 0 at worst. */
        float score() {
            int points = 100 - (night() ? NIGHT_PENALTY : 0);
            for (int code = 1; code < events.length; code++) {
                points -= EVENT_PENALTY[code] * events[code];
            }
            return Math.max(0, points);
        }

        /** An event of this code (none for 0) at a point {time, lat, lon, ...}. */
        void event(int code, double[] at) {
            if (code > 0) {
                events[code]++;
                eventPoints.add(new double[] {code, at[0], at[1], at[2]});
            }
        }

        /** Five stars, one off for each event of this kind; one star at worst. */
        float stars(int code) {
            return Math.max(1, 5 - events[code]);
        }
    }

    private final AppServer mServer;
    private final Accounts mAccounts;

    Trips(AppServer server, Accounts accounts) {
        mServer = server;
        mAccounts = accounts;
        server.route("get_drive_list", true, this::driveList);
        server.route("get_drive_labels", true, this::driveLabels);
        server.route("set_drive_labels", true, this::setDriveLabels);
        server.route("get_user_summary", true, this::userSummary);
        server.route("get_leaderboard", true, this::leaderboard);
        server.route("get_friend_leaderboard", true, this::friendLeaderboard);
        server.route("get_badges", true, this::badges);
        server.route("claim_badges", true, this::claimBadges);
        server.route("get_streaks", true, this::streaks);
        server.route("get_score_history", true, this::scoreHistory);
        server.route("get_personal_insights", true, this::personalInsights);
        server.route("get_drive_data", true, this::driveData);
        server.route("map_feedback", true, this::mapFeedback);
    }

    String add(String email, long startMs, long endMs, double distanceKm, int... events) {
        Accounts.Account account = mAccounts.find(email);
        if (account == null || endMs < startMs || distanceKm < 0) {
            throw new IllegalArgumentException("no account " + email + " or a trip that ends before it starts");
        }
        Trip trip = new Trip(startMs, endMs, distanceKm);
        for (int code : events) {
            trip.events[code]++;
        }
        trip.sequence = ++account.driveSequence;
        account.trips.add(trip);
        log("trip " + trip.driveId + " of " + email + ": " + distanceKm + " km, score " + trip.score());
        return trip.driveId;
    }

    /**
     * The trip of the app's drive, built from the lines of its uploaded tick files as the filter
     * engine wrote them ("KIND<tab>NAME<tab>JSON"): its start and stop, the locations between them
     * (its route and distance), the phone unlocked (phone use) and panic alerts; hard brakes,
     * accelerations, turns and speeding are found in the route by the server's rules. Null when
     * the files hold no start and no location. A tag trip without a route takes its distance, hard
     * brakes, accelerations and speeding from the tag's trip log that the phone pulled (tagTrip),
     * is tag-only, and keeps the outcomes of the tag's firmware updates.
     */
    static Trip fromTicks(String driveId, List<String> lines) {
        long start = -1;
        long end = -1;
        List<JsonObject> entries = new ArrayList<>();
        TreeMap<Long, double[]> tagRecords = new TreeMap<>();
        List<JsonObject> firmwareUpdates = new ArrayList<>();
        for (String line : lines) {
            String[] f = line.split("\t", 3);
            JsonElement json;
            try {
                json = f.length < 3 ? null : new JsonParser().parse(f[2]);
            } catch (JsonParseException e) {
                json = null;
            }
            if (json == null || !json.isJsonObject()) {
                continue;
            }
            JsonObject o = json.getAsJsonObject();
            o.addProperty("_name", f[1]);
            if (f[1].equals("tag_log_chunks")) {
                // pulled as the tag connected, before or after the start was written
                tagTrip(o, tagRecords);
            } else if (f[1].equals("ota_attempted")) {
                // reported as the tag connected, as the log chunks
                o.remove("_name");
                firmwareUpdates.add(o);
            } else if (f[1].equals("start_stop") && "HIGH".equals(string(o, "level"))) {
                start = o.get("ts").getAsLong();
                entries.clear();
                end = -1;
            } else if (f[1].equals("start_stop") && start >= 0 && end < 0) {
                end = o.get("ts").getAsLong();
            } else if (end < 0) {
                entries.add(o);
            }
        }
        List<double[]> route = new ArrayList<>();
        List<JsonObject> others = new ArrayList<>();
        for (JsonObject o : entries) {
            if (string(o, "_name").equals("location")) {
                route.add(new double[] {o.get("epoch").getAsLong(), o.get("lat").getAsDouble(), o.get("lon").getAsDouble(),
                        o.get("sp").getAsDouble(), o.get("b").getAsDouble()});
            } else {
                others.add(o);
            }
        }
        if (start < 0 && route.isEmpty()) {
            return null;
        }
        start = start >= 0 ? start : (long) route.get(0)[0];
        end = end >= 0 ? end : route.isEmpty() ? start : (long) route.get(route.size() - 1)[0];
        // the phone's route, or else the tag's speeds: {time ms, lat, lon, speed m/s[, bearing]}
        List<double[]> points = route.isEmpty() ? new ArrayList<>(tagRecords.values()) : route;
        double km = 0;
        for (int i = 1; i < points.size(); i++) {
            double[] p = points.get(i);
            double[] q = points.get(i - 1);
            km += route.isEmpty() ? (p[3] + q[3]) / 2 * (p[0] - q[0]) / 1e6 : kmBetween(q, p);
        }
        Trip trip = new Trip(driveId, start, end, km);
        trip.tagOnly = route.isEmpty() && !tagRecords.isEmpty();
        trip.firmwareUpdates.addAll(firmwareUpdates);
        for (int i = 0; i < points.size(); i++) {
            double[] p = points.get(i);
            double[] q = i == 0 ? null : points.get(i - 1);
            if (!route.isEmpty()) {
                trip.route.add(new double[] {p[0], p[1], p[2], p[3]});
            }
            double seconds = q == null ? 0 : (p[0] - q[0]) / 1000;
            if (seconds > 0) {
                double accel = (p[3] - q[3]) / seconds;
                double turn = p.length < 5 ? 0 : Math.abs(((p[4] - q[4] + 540) % 360) - 180) * Math.PI / 180 / seconds * p[3];
                trip.event(accel <= -HARD_BRAKE_MS2 ? BRAKE : accel >= HARD_ACCEL_MS2 ? ACCEL : turn >= HARD_TURN_MS2 ? TURN : 0, p);
            }
            trip.event(p[3] > SPEED_LIMIT_MS && (q == null || q[3] <= SPEED_LIMIT_MS) ? SPEEDING : 0, p);
        }
        for (JsonObject o : others) {
            if (string(o, "_name").equals("distraction") && o.get("unlocked").getAsBoolean()) {
                double[] at = route.isEmpty() ? new double[] {o.get("ts").getAsLong(), 0, 0} : route.get(0);
                for (double[] p : route) {
                    at = p[0] <= o.get("ts").getAsLong() ? p : at;
                }
                trip.event(PHONE, new double[] {o.get("ts").getAsLong(), at[1], at[2]});
            } else if (string(o, "_name").equals("panic_alert")) {
                o.remove("_name");
                trip.panicAlerts.add(o);
            }
        }
        return trip;
    }

    /**
     * The records of a chunk of a tag's trip log (stream 1), by their place in the log: {time ms,
     * 0, 0, speed m/s} each. The tag writes a record of 8 bytes a second: epoch seconds (4 bytes),
     * speed in km/h (1 byte) and its acceleration on three axes (1 byte each), little-endian.
     */
    static void tagTrip(JsonObject chunk, Map<Long, double[]> records) {
        if (chunk.get("stream_type").getAsInt() != 1 || string(chunk, "data") == null) {
            return;
        }
        long offset = chunk.get("xfer_offset").getAsLong();
        ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(string(chunk, "data"))).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = (int) Math.floorMod(-offset, 8L); i + 8 <= b.limit(); i += 8) {
            records.put(offset + i, new double[] {1000.0 * (b.getInt(i) & 0xFFFFFFFFL), 0, 0, (b.get(i + 4) & 0xFF) / 3.6});
        }
    }

    /** The great-circle distance between two points {time, lat, lon, ...}. */
    static double kmBetween(double[] a, double[] b) {
        double dLat = Math.toRadians(b[1] - a[1]);
        double dLon = Math.toRadians(b[2] - a[2]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(h));
    }

    /** Adds the trip of an upload to the account, in place of an earlier one of the same drive. */
    static void put(Accounts.Account account, Trip trip) {
        account.trips.removeIf(t -> t.driveId.equals(trip.driveId));
        trip.sequence = ++account.driveSequence;
        account.trips.add(trip);
        log("trip " + trip.driveId + " of user " + account.shortUserId + " from its upload: "
                + String.format("%.2f", trip.distanceKm) + " km, score " + trip.score());
    }

    /** The trips that the user drove (labelled as driver or not labelled), by start time. */
    static List<Trip> driven(Accounts.Account account) {
        List<Trip> trips = new ArrayList<>();
        for (Trip trip : account.trips) {
            JsonObject label = account.driveLabels.get(trip.driveId);
            JsonElement mode = label == null ? null : label.get("user_transportation_mode");
            if (mode == null || mode.isJsonNull() || "DRIVER".equals(mode.getAsString())) {
                trips.add(trip);
            }
        }
        trips.sort(Comparator.comparingLong(t -> t.startMs));
        return trips;
    }

    /** The average score of the trips the user drove; 0 before the first. */
    static float averageScore(Accounts.Account account) {
        float total = 0;
        List<Trip> trips = driven(account);
        for (Trip trip : trips) {
            total += trip.score();
        }
        return trips.isEmpty() ? 0 : total / trips.size();
    }

    static double distanceKm(Accounts.Account account) {
        double km = 0;
        for (Trip trip : driven(account)) {
            km += trip.distanceKm;
        }
        return km;
    }

    /** Where a trip starts or ends: the first or last point of its route; 0, 0 without one. */
    private static JsonObject position(long ms, List<double[]> route, boolean start) {
        double[] p = route.isEmpty() ? new double[4] : route.get(start ? 0 : route.size() - 1);
        return json("ts", date(ms), "lat", p[1], "lon", p[2]);
    }

    /** One of the user's trips; another is refused. */
    static Trip trip(Accounts.Account account, String driveId) throws ApiError {
        for (Trip trip : account.trips) {
            if (trip.driveId.equals(driveId)) {
                return trip;
            }
        }
        throw new ApiError(BAD_REQUEST, "no trip " + driveId);
    }

    /** A trip as ProcessedTripSummary reads it. */
    private static JsonObject summary(Trip t) {
        return json("drive_id", t.driveId, "processing_sequence", t.sequence, "tz", "UTC",
                "start", position(t.startMs, t.route, true), "end", position(t.endMs, t.route, false),
                "distance_mapmatched_km", t.distanceKm,
                "trip_state", "COMPLETE", "score", t.score(), "star_rating", t.score() / 20,
                "star_rating_accel", t.stars(ACCEL), "star_rating_brake", t.stars(BRAKE),
                "star_rating_turn", t.stars(TURN), "star_rating_speeding", t.stars(SPEEDING),
                "star_rating_phone_motion", t.stars(PHONE), "star_rating_awareness", t.stars(PHONE),
                "star_rating_smoothness", (t.stars(ACCEL) + t.stars(BRAKE) + t.stars(TURN)) / 3,
                "night", t.night(), "star_rating_night", t.night() ? 3 : 5, "primary_driver", true, "tag_only", t.tagOnly);
    }

    /** The trips changed since the sequence number the app sends; all of them for 0. */
    private JsonElement driveList(Call c) {
        Accounts.Account account = c.session.account;
        String since = c.query.get("sequence_number");
        int seq = since == null ? 0 : Integer.parseInt(since);
        JsonArray drives = new JsonArray();
        for (Trip trip : account.trips) {
            if (trip.sequence > seq) {
                drives.add(summary(trip));
            }
        }
        return json("drives", drives, "sequence_number", account.driveSequence, "mode", seq == 0 ? "full" : "incremental");
    }

    /**
     * A trip's map as the app's Drive reads it: the route as waypoints, and the events where they
     * happened, at the speed of the route's nearest point. A trip without a route has no
     * waypoints, which the app shows as no map.
     */
    private JsonElement driveData(Call c) throws ApiError {
        Trip trip = trip(c.session.account, c.query.get("drive_id"));
        JsonObject drive = json("id", trip.driveId);
        if (trip.route.isEmpty()) {
            return drive;
        }
        JsonArray waypoints = new JsonArray();
        for (double[] p : trip.route) {
            waypoints.add(json("lat", p[1], "lon", p[2], "ts", date((long) p[0]), "avg_moving_speed_kmh", p[3] * 3.6,
                    "max_speed_kmh", p[3] * 3.6, "speed_limit_kmh", 0, "prepended", false));
        }
        JsonArray events = new JsonArray();
        for (double[] e : trip.eventPoints) {
            double[] nearest = trip.route.get(0);
            for (double[] p : trip.route) {
                nearest = Math.abs(p[0] - e[1]) < Math.abs(nearest[0] - e[1]) ? p : nearest;
            }
            events.add(json("event_type", (int) e[0], "ts", date((long) e[1]), "lat", e[2], "lon", e[3],
                    "speed_kmh", nearest[3] * 3.6));
        }
        drive.add("waypoints", waypoints);
        drive.add("events", events);
        return drive;
    }

    /** Keeps the user's feedback on an event of one of their trips, and mails it to support. */
    private JsonElement mapFeedback(Call c) throws ApiError {
        Accounts.Account account = c.session.account;
        Trip trip = trip(account, c.string("drive_id"));
        String text = c.string("text");
        if (text == null || text.trim().isEmpty()) {
            throw new ApiError(BAD_REQUEST, "text is required");
        }
        account.mapFeedback.add(c.body);
        JsonElement marker = c.body.get("marker");
        String limit = c.string("expected_speed_limit_kph");
        mServer.mail(SUPPORT_EMAIL, "Feedback on trip " + trip.driveId, "From "
                + (account.email != null ? account.email : "user " + account.shortUserId) + " on "
                + c.string("event_type") + " at " + string(marker, "lat") + ", " + string(marker, "lon") + " ("
                + string(marker, "title") + ": " + string(marker, "snippet") + ")"
                + (limit != null && Double.parseDouble(limit) > 0 ? ", expected speed limit " + limit + " km/h" : "")
                + ": " + text.trim());
        return new JsonObject();
    }

    private JsonElement driveLabels(Call c) {
        return json("labels", GSON.toJsonTree(c.session.account.driveLabels.values()));
    }

    /** Stores the labels the app sends (its set fields only); each must name one of the user's trips. */
    private JsonElement setDriveLabels(Call c) throws ApiError {
        Accounts.Account account = c.session.account;
        JsonElement labels = c.body.get("labels");
        if (labels == null || !labels.isJsonArray()) {
            throw new ApiError(BAD_REQUEST, "labels are required");
        }
        for (JsonElement e : labels.getAsJsonArray()) {
            String driveId = e.getAsJsonObject().has("drive_id") ? e.getAsJsonObject().get("drive_id").getAsString() : null;
            boolean known = false;
            for (Trip trip : account.trips) {
                known |= trip.driveId.equals(driveId);
            }
            if (!known) {
                throw new ApiError(BAD_REQUEST, "no trip " + driveId);
            }
        }
        for (JsonElement e : labels.getAsJsonArray()) {
            JsonObject label = e.getAsJsonObject();
            JsonObject stored = account.driveLabels.computeIfAbsent(label.get("drive_id").getAsString(), k -> new JsonObject());
            for (Map.Entry<String, JsonElement> field : label.entrySet()) {
                if (!field.getValue().isJsonNull()) {
                    stored.add(field.getKey(), field.getValue());
                }
            }
        }
        return driveLabels(c);
    }

    private JsonElement userSummary(Call c) {
        return json("score", averageScore(c.session.account));
    }

    /** The user and their friends. */
    private static List<Accounts.Account> circle(Accounts.Account account) {
        List<Accounts.Account> circle = new ArrayList<>(account.friends);
        circle.add(0, account);
        return circle;
    }

    /** Ranks the accounts that have driven, highest first by the metric. */
    private static JsonObject category(String title, List<Accounts.Account> accounts, Accounts.Account me,
                                       ToDoubleFunction<Accounts.Account> metric) {
        List<Accounts.Account> ranked = new ArrayList<>();
        for (Accounts.Account a : accounts) {
            if (!driven(a).isEmpty()) {
                ranked.add(a);
            }
        }
        ranked.sort(Comparator.comparingDouble(metric).reversed());
        JsonArray top = new JsonArray();
        JsonObject userRank = json("name", me.displayName());  // no rank before the first trip
        for (int i = 0; i < ranked.size(); i++) {
            Accounts.Account a = ranked.get(i);
            JsonObject rank = json("rank", i + 1, "name", a.displayName(), "score", averageScore(a), "distance", distanceKm(a));
            if (a == me) {
                userRank = rank.deepCopy();
            }
            if (i < LEADERBOARD_TOP) {
                rank.addProperty("photo_url", a.field("photo_url"));
                rank.addProperty("is_you", a == me);
                rank.addProperty("friend_id", a.shortUserId);
                top.add(rank);
            }
        }
        return json("title", title, "count", ranked.size(), "display_count", true, "user_rank", userRank, "top_users", top);
    }

    /** Everyone, the user's friends and, when the profile has a zip code, the drivers there, by score. */
    private JsonElement leaderboard(Call c) {
        Accounts.Account me = c.session.account;
        JsonArray categories = new JsonArray();
        categories.add(category("Everyone", mAccounts.all(), me, Trips::averageScore));
        JsonObject friends = category("Friends", circle(me), me, Trips::averageScore);
        friends.addProperty("display_invite_friends", true);
        categories.add(friends);
        String zip = me.field("zip");
        if (zip != null) {
            List<Accounts.Account> local = new ArrayList<>();
            for (Accounts.Account a : mAccounts.all()) {
                if (zip.equals(a.field("zip"))) {
                    local.add(a);
                }
            }
            categories.add(category(zip, local, me, Trips::averageScore));
        }
        return json("categories", categories);
    }

    /** The user and their friends, by score and by distance. */
    private JsonElement friendLeaderboard(Call c) {
        Accounts.Account me = c.session.account;
        JsonArray categories = new JsonArray();
        categories.add(category("Score", circle(me), me, Trips::averageScore));
        categories.add(category("Distance", circle(me), me, Trips::distanceKm));
        return json("categories", categories);
    }

    /** How far the trips go towards a badge. */
    private static double measure(String counts, Trip trip) {
        switch (counts) {
            case "km":
                return trip.distanceKm;
            case "safe trips":
                return trip.score() >= SAFE_SCORE ? 1 : 0;
            case "phone-free trips":
                return trip.events[PHONE] == 0 ? 1 : 0;
            default:
                return 1;
        }
    }

    /** Each badge with the user's progress (percent) and the end of the trip that earned it. */
    static JsonArray badgeList(Accounts.Account account) {
        JsonArray badges = new JsonArray();
        for (Object[] badge : BADGES) {
            String handle = (String) badge[0];
            int needed = (Integer) badge[2];
            double value = 0;
            Long earned = null;
            List<Trip> trips = driven(account);
            trips.sort(Comparator.comparingLong(t -> t.endMs));
            for (Trip trip : trips) {
                value += measure((String) badge[1], trip);
                if (earned == null && value >= needed) {
                    earned = trip.endMs;
                }
            }
            Long claimed = account.badgeClaims.get(handle);
            badges.add(json("handle", handle, "progress", (int) Math.min(100, value * 100 / needed),
                    "date", earned == null ? null : date(earned), "text", (long) Math.min(value, needed) + " of " + needed + " " + badge[1],
                    "claim_date", claimed == null ? null : date(claimed)));
        }
        return badges;
    }

    private JsonElement badges(Call c) {
        return json("badges", badgeList(c.session.account));
    }

    /** Claims earned badges; one not earned refuses the request. */
    private JsonElement claimBadges(Call c) throws ApiError {
        Accounts.Account account = c.session.account;
        JsonElement handles = c.body.get("handles");
        if (handles == null || !handles.isJsonArray()) {
            throw new ApiError(BAD_REQUEST, "handles are required");
        }
        JsonArray badges = badgeList(account);
        for (JsonElement handle : handles.getAsJsonArray()) {
            boolean earned = false;
            for (JsonElement badge : badges) {
                JsonObject b = badge.getAsJsonObject();
                earned |= b.get("handle").equals(handle) && !b.get("date").isJsonNull();
            }
            if (!earned) {
                throw new ApiError(BAD_REQUEST, "badge " + handle.getAsString() + " is not earned");
            }
        }
        for (JsonElement handle : handles.getAsJsonArray()) {
            account.badgeClaims.putIfAbsent(handle.getAsString(), System.currentTimeMillis());
        }
        return badges(c);
    }

    /** Per category: the trips in a row without its events, now and at best. */
    private JsonElement streaks(Call c) {
        JsonArray streaks = new JsonArray();
        for (Object[] category : CATEGORIES) {
            int code = (Integer) category[1];
            int trips = 0;
            int bestTrips = 0;
            double km = 0;
            double bestKm = 0;
            for (Trip trip : driven(c.session.account)) {
                trips = trip.events[code] == 0 ? trips + 1 : 0;
                km = trip.events[code] == 0 ? km + trip.distanceKm : 0;
                if (trips > bestTrips) {
                    bestTrips = trips;
                    bestKm = km;
                }
            }
            streaks.add(json("handle", category[0], "current", json("trip_count", trips, "distance_km", km),
                    "best", json("trip_count", bestTrips, "distance_km", bestKm)));
        }
        return json("streaks", streaks);
    }

    /**
     * Per day (UTC) with trips: the average score overall and per category (stars times 20) and
     * the distance driven.
     */
    private JsonElement scoreHistory(Call c) {
        Map<Long, List<Trip>> days = new TreeMap<>();
        for (Trip trip : driven(c.session.account)) {
            days.computeIfAbsent(trip.startMs - trip.startMs % DAY_MS, k -> new ArrayList<>()).add(trip);
        }
        List<Object[]> handles = new ArrayList<>();
        handles.add(new Object[] {"OVERALL", 0});
        for (Object[] category : CATEGORIES) {
            handles.add(category);
        }
        handles.add(new Object[] {"DISTANCE", -1});
        JsonArray scores = new JsonArray();
        for (Object[] handle : handles) {
            int code = (Integer) handle[1];
            JsonArray data = new JsonArray();
            for (Map.Entry<Long, List<Trip>> day : days.entrySet()) {
                double total = 0;
                for (Trip trip : day.getValue()) {
                    total += code == 0 ? trip.score() : code < 0 ? trip.distanceKm : trip.stars(code) * 20;
                }
                data.add(json("date", date(day.getKey()), "score", code < 0 ? total : total / day.getValue().size()));
            }
            scores.add(json("handle", handle[0], "data", data));
        }
        return json("scores", scores);
    }

    /** The events and trips of the last INSIGHT_DAYS days, for the personal-insights chart. */
    private JsonElement personalInsights(Call c) {
        int[] counts = new int[EVENT_PENALTY.length];
        JsonArray drives = new JsonArray();
        for (Trip trip : driven(c.session.account)) {
            if (trip.startMs >= System.currentTimeMillis() - INSIGHT_DAYS * DAY_MS) {
                int events = 0;
                for (int code = 1; code < counts.length; code++) {
                    counts[code] += trip.events[code];
                    events += trip.events[code];
                }
                drives.add(json("drive_id", trip.driveId, "start", date(trip.startMs), "distance_km", trip.distanceKm,
                        "score", trip.score(), "events", events));
            }
        }
        JsonArray events = new JsonArray();
        for (int code = 1; code < counts.length; code++) {
            events.add(json("event_type", code, "count", counts[code]));
        }
        return json("events", events, "drives", drives);
    }
}
