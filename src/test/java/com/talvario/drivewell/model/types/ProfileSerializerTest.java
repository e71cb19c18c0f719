package com.talvario.drivewell.model.types;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProfileSerializerTest {

    // as AppServerAsyncTask builds it for a Profile body
    private final Gson mGson = new GsonBuilder()
            .registerTypeAdapter(Profile.class, new ProfileSerializer())
            .serializeNulls()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    @Test
    public void pushedProfileSendsUserFieldsWithNullsButNotServerOwnedOnes() {
        Profile profile = mGson.fromJson("{\"email\":\"a@b.c\",\"zip\":\"12345\",\"photo_url\":\"http://p/1.png\","
                + "\"customer_key\":\"K1\",\"handle_suffix\":\"GOLD\",\"expiration_datetime\":\"2027-01-01\"}", Profile.class);
        profile.zip = null;
        profile.isSuccess = true;
        profile.httpCode = 200;

        JsonObject body = mGson.toJsonTree(profile, Profile.class).getAsJsonObject();

        assertEquals("a@b.c", body.get("email").getAsString());
        assertTrue(body.has("zip"));
        assertTrue(body.get("zip").isJsonNull());
        for (String left : new String[]{"photo_url", "customer_key", "handle_suffix", "expiration_datetime",
                "is_success", "http_code", "raw_body", "error_result"}) {
            assertFalse(left, body.has(left));
        }
    }
}
