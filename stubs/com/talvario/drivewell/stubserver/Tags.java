/*
 * Stand-in for the app server (see AppServer): the Bluetooth tags it knows: their company, the
 * connections phones register, the session keys it derives for them, the tags each user may use
 * (those of their vehicles), links of tags to vehicles, where the tags were last located and
 * sightings of stolen-vehicle-recovery tags. Each tag's secret, which the tag holds too, is the
 * setting stubtag.secret.<MAC> (64 hex digits; MAC as AA:BB:CC:DD:EE:FF). With the setting
 * stubserver.tag_firmware=MAJOR.MINOR.PATCH it offers the tags a firmware image of that version.
 */
package com.talvario.drivewell.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static com.talvario.drivewell.stubserver.AppServer.*;

final class Tags {

    // The server's settings
    /** The company that the server's tags belong to (-Dstubserver.tag_company_id=N). */
    static final short COMPANY_ID = Integer.getInteger("stubserver.tag_company_id", 1).shortValue();
    static final int KEY_BYTES = 16;
    static final int CHALLENGE_BYTES = 16;
    /** The setting, per tag MAC, that holds the secret the server shares with the tag. */
    static final String SECRET_SETTING = "stubtag.secret.";
    /** The auth characteristic, to which the tag takes the number of a new key. */
    static final String AUTH_CHARACTERISTIC = "9736cbd5-3f0c-476b-8a39-ed0c72885bce";
    static final int NOT_YOUR_TAG = 28;
    /** The setting naming the firmware version that the server offers tags, MAJOR.MINOR.PATCH; none when unset. */
    static final String FIRMWARE_SETTING = "stubserver.tag_firmware";
    static final int FIRMWARE_BYTES = 4096;
    static final int UNKNOWN_TAG = 29;

    /** What the server knows of a tag. */
    static final class Tag {
        final String mac;
        final short companyId = COMPANY_ID;
        byte[] secret;  // shared with the tag (a setting), from which the tag's session keys come
        int keyNumber;  // session keys issued
        JsonObject connection;  // the latest connection a phone registered
        final List<JsonObject> sightings = new ArrayList<>();

        Tag(String mac) {
            this.mac = mac;
        }
    }

    private final Accounts mAccounts;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Tag> mTags = new HashMap<>();  // by MAC address
    private final byte[] mFirmwareImage = new byte[FIRMWARE_BYTES];  // the server's own, made at its start

    Tags(AppServer server, Accounts accounts) {
        mAccounts = accounts;
        mRandom.nextBytes(mFirmwareImage);
        server.route("get_tag_company_id", true, this::companyId);
        server.route("get_tag_whitelist", true, this::whitelist);
        server.route("register_tag_connection", true, this::registerConnection);
        server.route("get_tag_session_key", true, this::sessionKey);
        server.route("svr_alert", false, this::svrAlert);
        server.route("set_vehicle_tag_v2", true, this::setVehicleTag);
        server.route("get_tag_locations", true, this::tagLocations);
    }

    /** The tag with this MAC address ("AA:BB:CC:DD:EE:FF"), known from now on. */
    private Tag tag(String mac) throws ApiError {
        String key = mac == null ? "" : mac.toUpperCase(Locale.US);
        if (!key.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}")) {
            throw new ApiError(BAD_REQUEST, "not a tag MAC address: " + mac);
        }
        Tag tag = mTags.get(key);
        if (tag == null) {
            tag = new Tag(key);
            mTags.put(key, tag);
        }
        String secret = System.getProperty(SECRET_SETTING + key);
        if (secret != null && secret.matches("[0-9a-fA-F]{64}")) {
            tag.secret = new byte[32];
            for (int i = 0; i < 32; i++) {
                tag.secret[i] = (byte) Integer.parseInt(secret.substring(2 * i, 2 * i + 2), 16);
            }
        }
        return tag;
    }

    /** The tags of the account's vehicles. */
    private static List<String> vehicleTags(Accounts.Account account) {
        List<String> macs = new ArrayList<>();
        for (JsonObject vehicle : account.vehicles) {
            String mac = string(vehicle, "tag_mac_address");
            if (mac != null) {
                macs.add(mac.toUpperCase(Locale.US));
            }
        }
        return macs;
    }

    /** A tag of some account's vehicle serves only that account; one of no vehicle serves anyone. */
    private void checkAllowed(Accounts.Account account, Tag tag) throws ApiError {
        if (vehicleTags(account).contains(tag.mac)) {
            return;
        }
        for (Accounts.Account a : mAccounts.all()) {
            if (vehicleTags(a).contains(tag.mac)) {
                throw new ApiError(403, BAD_REQUEST, "tag " + tag.mac + " is on another user's vehicle");
            }
        }
    }

    private JsonElement companyId(Call c) throws ApiError {
        return json("tag_company_id", tag(c.query.get("mac")).companyId);
    }

    private JsonElement whitelist(Call c) {
        return json("tag_mac_addresses", GSON.toJsonTree(vehicleTags(c.session.account)));
    }

    /**
     * Takes a phone's report of a connection to a tag; one sent late (fewer connections than the
     * tag's latest) changes nothing. The server has no writes for the tag; with the firmware setting
     * it offers its image of that version for the tag's application, with the image's CRC-32 (low
     * byte first), both Base64.
     */
    private JsonElement registerConnection(Call c) throws ApiError {
        Tag tag = tag(c.string("tag_mac_address"));
        checkAllowed(c.session.account, tag);
        JsonObject connection = c.body.deepCopy();
        connection.remove("packets_data");
        connection.addProperty("short_user_id", c.session.account.shortUserId);
        if (tag.connection == null || number(tag.connection, "connection_count") <= number(connection, "connection_count")) {
            tag.connection = connection;
            log("tag " + tag.mac + ": connection " + number(connection, "connection_count") + ", "
                    + number(connection, "trip_count") + " trips, user " + c.session.account.shortUserId);
        }
        JsonObject answer = json("instructions", new JsonArray(), "lpwan_device_type", 0);
        String firmware = System.getProperty(FIRMWARE_SETTING);
        if (firmware != null && firmware.matches("\\d+\\.\\d+\\.\\d+")) {
            String[] v = firmware.split("\\.");
            CRC32 crc = new CRC32();
            crc.update(mFirmwareImage);
            byte[] crcBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) crc.getValue()).array();
            answer.add("firmware", json("version", json("major", Short.valueOf(v[0]), "minor", Short.valueOf(v[1]),
                    "beta", Short.valueOf(v[2]), "app_id", number(c.body.getAsJsonObject("firmware_version"), "app_id")),
                    "image", Base64.getEncoder().encodeToString(mFirmwareImage), "crc", Base64.getEncoder().encodeToString(crcBytes)));
        }
        return answer;
    }

    private static long number(JsonObject o, String key) {
        String n = string(o, key);
        return n == null ? 0 : Long.parseLong(n);
    }

    /**
     * A new session key for the challenge the tag showed: HMAC-SHA256 of the key's number and the
     * challenge under the tag's secret, first 16 bytes. Its hash names it. The instruction for the
     * auth characteristic, [2, key number (4 bytes, big-endian)], lets the tag derive the same key.
     */
    private JsonElement sessionKey(Call c) throws ApiError {
        Tag tag = tag(c.string("tag_mac_address"));
        checkAllowed(c.session.account, tag);
        byte[] challenge;
        try {
            challenge = Base64.getDecoder().decode(String.valueOf(c.string("challenge")));
        } catch (IllegalArgumentException e) {
            challenge = new byte[0];
        }
        if (challenge.length != CHALLENGE_BYTES) {
            throw new ApiError(BAD_REQUEST, "a " + CHALLENGE_BYTES + "-byte challenge is required");
        }
        if (tag.secret == null) {
            throw new ApiError(UNKNOWN_TAG, "no secret known for tag " + tag.mac);
        }
        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(tag.secret, "HmacSHA256"));
            byte[] number = ByteBuffer.allocate(5).put((byte) 2).putInt(++tag.keyNumber).array();
            hmac.update(number, 1, 4);
            byte[] key = Arrays.copyOf(hmac.doFinal(challenge), KEY_BYTES);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
            String hash = String.format("%02x%02x%02x%02x", digest[0], digest[1], digest[2], digest[3]);
            log("session key " + tag.keyNumber + " (" + hash + ") for tag " + tag.mac);
            JsonArray instructions = new JsonArray();
            instructions.add(json("characteristic", AUTH_CHARACTERISTIC, "data", Base64.getEncoder().encodeToString(number)));
            return json("session_key", Base64.getEncoder().encodeToString(key), "session_key_hash", hash,
                    "instructions", instructions);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Links a tag to one of the user's vehicles (a null tag unlinks it); a tag on another user's
     * vehicle is refused, one on another vehicle of the user moves to this one.
     */
    private JsonElement setVehicleTag(Call c) throws ApiError {
        JsonObject vehicle = null;
        for (JsonObject v : c.session.account.vehicles) {
            if (String.valueOf(c.string("vehicle_id")).equals(string(v, "short_vehicle_id"))) {
                vehicle = v;
            }
        }
        if (vehicle == null) {
            throw new ApiError(BAD_REQUEST, "no vehicle " + c.string("vehicle_id") + " of this user");
        }
        String mac = c.string("tag_mac_address");
        if (mac != null) {
            Tag tag = tag(mac);
            for (Accounts.Account a : mAccounts.all()) {
                if (a != c.session.account && vehicleTags(a).contains(tag.mac)) {
                    throw new ApiError(NOT_YOUR_TAG, "tag " + tag.mac + " is on another user's vehicle");
                }
            }
            for (JsonObject v : c.session.account.vehicles) {
                if (mac.equalsIgnoreCase(string(v, "tag_mac_address"))) {
                    v.remove("tag_mac_address");
                }
            }
            vehicle.addProperty("tag_mac_address", mac);
            vehicle.addProperty("tag_link_date", date(System.currentTimeMillis()));
            vehicle.addProperty("tag_is_active", true);
        } else {
            vehicle.remove("tag_mac_address");
        }
        log("vehicle " + string(vehicle, "short_vehicle_id") + " of user " + c.session.account.shortUserId + " has tag " + mac);
        return new JsonObject();
    }

    /**
     * Where each tag of the user's vehicles was last located, from what post_location gave the
     * server (by any user), and whether that location came during a drive.
     */
    private JsonElement tagLocations(Call c) {
        JsonArray tags = new JsonArray();
        for (JsonObject vehicle : c.session.account.vehicles) {
            String mac = string(vehicle, "tag_mac_address");
            if (mac == null) {
                continue;
            }
            JsonObject last = null;
            for (Accounts.Account a : mAccounts.all()) {
                for (Map.Entry<String, JsonObject> posted : a.liveLocations.entrySet()) {
                    JsonObject location = posted.getValue().getAsJsonObject("location");
                    if (mac.equalsIgnoreCase(posted.getKey()) && (last == null || location.get("epoch").getAsLong()
                            > last.getAsJsonObject("location").get("epoch").getAsLong())) {
                        last = posted.getValue();
                    }
                }
            }
            JsonObject tag = json("tag_mac_address", mac, "connected",
                    last != null && "true".equals(string(last, "in_drive")));
            if (last != null) {
                JsonObject location = last.getAsJsonObject("location");
                tag.add("location", json("lat", location.get("lat"), "lon", location.get("lon"), "epoch", location.get("epoch")));
            }
            tags.add(tag);
        }
        return json("tags", tags);
    }

    int sightings(String mac) {
        Tag tag = mTags.get(mac.toUpperCase(Locale.US));
        return tag == null ? 0 : tag.sightings.size();
    }

    /** Records each sighting of a stolen-vehicle-recovery tag under the tag, with who reported it. */
    private JsonElement svrAlert(Call c) throws ApiError {
        JsonArray alerts = array(c.body, "alerts");
        List<Tag> tags = new ArrayList<>();
        for (JsonElement alert : alerts) {
            tags.add(tag(string(alert, "tag_mac_address")));
        }
        for (int i = 0; i < tags.size(); i++) {
            JsonObject sighting = alerts.get(i).getAsJsonObject().deepCopy();
            if (c.session != null) {
                sighting.addProperty("short_user_id", c.session.account.shortUserId);
            }
            tags.get(i).sightings.add(sighting);
            log("tag " + tags.get(i).mac + " sighted at " + sighting.get("locations"));
        }
        return new JsonObject();
    }
}
