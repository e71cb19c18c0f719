/*
 * Stand-in for the app server (see AppServer): the recording service's calls: temporary upload
 * credentials, the datasets uploaded for each drive, impact alerts, live-tracking locations and
 * the fleet driver's recording schedule; and the two hosts it serves too: the upload proxy, which
 * keeps the tick files the service uploads (bzip2, each named after its dataset), and the
 * remote-logging host, which keeps the service's logs. A drive's trip is built from its files.
 */
package com.talvario.drivewell.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.tools.bzip2.CBZip2InputStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static com.talvario.drivewell.stubserver.AppServer.*;

final class Recording {

    /** How long the upload credentials that get_aws_tokens hands out last. */
    static final int AWS_TOKEN_MINUTES = 60;
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final SecureRandom mRandom = new SecureRandom();
    private final Accounts mAccounts;
    /** The tick files uploaded through the upload proxy, by file name. */
    private final Map<String, byte[]> mTickFiles = new HashMap<>();
    /** The logs uploaded to the remote-logging host, by device id and file name. */
    final Map<String, byte[]> mLogs = new HashMap<>();

    Recording(AppServer server, Accounts accounts) {
        mAccounts = accounts;
        server.routeFile("proxy/upload", this::proxyUpload);
        server.routeFile("logs/upload", this::logUpload);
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
                buildTrip(c.session.account, string(e, "drive_id"));
            }
        }
        return new JsonObject();
    }

    /** The upload proxy keeps each tick file once; a name it has is answered 409. */
    private JsonElement proxyUpload(Call c) throws ApiError {
        String name = c.query.get("filename");
        if (name == null || c.query.get("token") == null || !c.method.equals("POST")) {
            throw new ApiError(BAD_REQUEST, "POST a file with filename and token");
        }
        if (mTickFiles.putIfAbsent(name, c.file) != null) {
            throw new ApiError(409, BAD_REQUEST, name + " is already uploaded");
        }
        log("tick file " + name + " uploaded, " + c.file.length + " bytes");
        for (Accounts.Account account : mAccounts.all()) {
            for (Map.Entry<String, List<String>> drive : account.uploads.entrySet()) {
                if (drive.getValue().contains(name.replaceAll("\\..*", ""))) {
                    buildTrip(account, drive.getKey());
                }
            }
        }
        return new JsonObject();
    }

    /** The remote-logging host keeps each log of a device under its name. */
    private JsonElement logUpload(Call c) throws ApiError {
        String name = c.query.get("filename");
        if (name == null || c.query.get("deviceid") == null || !c.method.equals("POST")) {
            throw new ApiError(BAD_REQUEST, "POST a file with filename and deviceid");
        }
        mLogs.put(c.query.get("deviceid") + "/" + name, c.file);
        log("log " + name + " of device " + c.query.get("deviceid") + " (user " + c.query.get("userid") + ") uploaded, "
                + c.file.length + " bytes");
        return new JsonObject();
    }

    /** Builds the drive's trip from the announced datasets whose files have come, in their order. */
    private void buildTrip(Accounts.Account account, String driveId) throws ApiError {
        List<String> lines = new ArrayList<>();
        for (String dataset : account.uploads.get(driveId)) {
            byte[] file = mTickFiles.get(dataset + ".bz2");
            if (file == null) {
                continue;
            }
            // the file is "BZ" and a bzip2 stream
            try (InputStream in = new CBZip2InputStream(new ByteArrayInputStream(file, 2, file.length - 2));
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException | RuntimeException e) {
                throw new ApiError(BAD_REQUEST, "dataset " + dataset + " is not a bzip2 tick file");
            }
        }
        Trips.Trip trip = Trips.fromTicks(driveId, lines);
        if (trip != null) {
            Trips.put(account, trip);
        }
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
