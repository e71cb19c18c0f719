/*
 * Stand-in for the app server (see AppServer): the recording service's calls: temporary upload
 * credentials, the datasets uploaded for each drive, impact alerts, live-tracking locations and
 * the fleet driver's recording schedule.
 */
package com.talvario.drivewell.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.talvario.drivewell.stubserver.AppServer.*;

final class Recording {

    /** How long the upload credentials that get_aws_tokens hands out last. */
    static final int AWS_TOKEN_MINUTES = 60;
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final SecureRandom mRandom = new SecureRandom();

    Recording(AppServer server) {
        server.route("get_aws_tokens", true, this::awsTokens);
        server.route("upload_pending", true, this::uploadPending);
        server.route("impact_alert", true, this::impactAlert);
        server.route("post_location", true, this::postLocation);
        server.route("get_recording_schedule", true, this::recordingSchedule);
    }

    private String random(int length, int alphabet) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) {
            s.append(KEY_CHARS.charAt(mRandom.nextInt(alphabet)));
        }
        return s.toString();
    }

    /** New credentials for the account's uploads; the server keeps them until they expire. */
    private JsonElement awsTokens(Call c) {
        Accounts.Account account = c.session.account;
        long now = System.currentTimeMillis();
        account.awsTokens.values().removeIf(expiry -> expiry < now);
        String accessKey = "ASIA" + random(16, 26);
        long expiry = now + TimeUnit.MINUTES.toMillis(AWS_TOKEN_MINUTES);
        account.awsTokens.put(accessKey, expiry);
        return json("access_key", accessKey, "secret_key", random(40, KEY_CHARS.length()),
                "session_token", random(64, KEY_CHARS.length()), "expiration", date(expiry));
    }

    /** Records each uploaded dataset under its drive; each must name both. */
    private JsonElement uploadPending(Call c) throws ApiError {
        JsonArray datasets = array(c.body, "datasets");
        for (JsonElement e : datasets) {
            if (string(e, "dataset") == null || string(e, "drive_id") == null) {
                throw new ApiError(BAD_REQUEST, "each dataset needs dataset and drive_id");
            }
        }
        for (JsonElement e : datasets) {
            List<String> drive = c.session.account.uploads.computeIfAbsent(string(e, "drive_id"), k -> new ArrayList<>());
            if (!drive.contains(string(e, "dataset"))) {
                drive.add(string(e, "dataset"));
            }
        }
        return new JsonObject();
    }

    /**
     * Keeps each impact a tag reported once (the service sends again when it hears no answer): an
     * impact is known by its tag, trip, connection and impact number.
     */
    private JsonElement impactAlert(Call c) throws ApiError {
        if (c.string("tag_mac_address") == null || c.string("tag_impact_id") == null) {
            throw new ApiError(BAD_REQUEST, "tag_mac_address and tag_impact_id are required");
        }
        String key = c.string("tag_mac_address") + "/" + c.string("trip_number") + "/"
                + c.string("tag_connection_number") + "/" + c.string("tag_impact_id");
        if (c.session.account.impactAlerts.putIfAbsent(key, c.body) == null) {
            log("impact " + key + " for user " + c.session.account.shortUserId + ", planar magnitude "
                    + c.string("planar_magnitude"));
        }
        return new JsonObject();
    }

    /** Keeps the latest location of the phone and of each tag's vehicle. */
    private JsonElement postLocation(Call c) throws ApiError {
        JsonElement location = c.body.get("location");
        if (string(location, "epoch") == null) {
            throw new ApiError(BAD_REQUEST, "a location with its epoch is required");
        }
        String source = c.string("mac") != null ? c.string("mac") : "phone";
        JsonObject last = c.session.account.liveLocations.get(source);
        if (last == null || last.getAsJsonObject("location").get("epoch").getAsLong()
                <= location.getAsJsonObject().get("epoch").getAsLong()) {
            c.session.account.liveLocations.put(source, c.body);
        }
        return new JsonObject();
    }

    /** The account's off-duty periods in order: none unless set (AppServer.addStandbyTime). */
    private JsonElement recordingSchedule(Call c) {
        List<long[]> periods = new ArrayList<>(c.session.account.standbyTimes);
        periods.sort(Comparator.comparingLong(p -> p[0]));
        JsonArray standby = new JsonArray();
        for (long[] p : periods) {
            standby.add(json("start", date(p[0]), "end", date(p[1])));
        }
        return json("standby_time", standby);
    }
}
