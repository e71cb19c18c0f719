/*
 * Stand-in for the app server (see AppServer): the Bluetooth tags it knows: their company, the
 * connections phones register, the session keys it derives for them, the tags each user may use
 * (those of their vehicles) and sightings of stolen-vehicle-recovery tags.
 */
package com.talvario.drivewell.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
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

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static com.talvario.drivewell.stubserver.AppServer.*;

final class Tags {

    // The server's settings
    /** The company that the server's tags belong to (-Dstubserver.tag_company_id=N). */
    static final short COMPANY_ID = Integer.getInteger("stubserver.tag_company_id", 1).shortValue();
    static final int KEY_BYTES = 16;
    static final int CHALLENGE_BYTES = 16;

    /** What the server knows of a tag. */
    static final class Tag {
        final String mac;
        final short companyId = COMPANY_ID;
        final byte[] secret = new byte[32];  // the server's own, from which the tag's session keys come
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

    Tags(AppServer server, Accounts accounts) {
        mAccounts = accounts;
        server.route("get_tag_company_id", true, this::companyId);
        server.route("get_tag_whitelist", true, this::whitelist);
        server.route("register_tag_connection", true, this::registerConnection);
        server.route("get_tag_session_key", true, this::sessionKey);
        server.route("svr_alert", false, this::svrAlert);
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
            mRandom.nextBytes(tag.secret);
            mTags.put(key, tag);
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
     * tag's latest) changes nothing. The server has no writes for the tag.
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
        return json("instructions", new JsonArray(), "lpwan_device_type", 0);
    }

    private static long number(JsonObject o, String key) {
        String n = string(o, key);
        return n == null ? 0 : Long.parseLong(n);
    }

    /**
     * A new session key for the challenge the tag showed: HMAC-SHA256 of the key's number and the
     * challenge under the server's secret for the tag, first 16 bytes. Its hash names it.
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
        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(tag.secret, "HmacSHA256"));
            hmac.update(ByteBuffer.allocate(4).putInt(++tag.keyNumber).array());
            byte[] key = Arrays.copyOf(hmac.doFinal(challenge), KEY_BYTES);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
            String hash = String.format("%02x%02x%02x%02x", digest[0], digest[1], digest[2], digest[3]);
            log("session key " + tag.keyNumber + " (" + hash + ") for tag " + tag.mac);
            return json("session_key", Base64.getEncoder().encodeToString(key), "session_key_hash", hash,
                    "instructions", new JsonArray());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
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
