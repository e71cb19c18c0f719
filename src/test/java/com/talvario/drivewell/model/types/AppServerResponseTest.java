package com.talvario.drivewell.model.types;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AppServerResponseTest {

    @Test
    public void storedCopyReadsAsCachedAndKeepsNoRequestOutcome() {
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        DrivingTips received = new DrivingTips(Collections.singletonList(new DrivingTip("Brake early", "7")));
        received.isSuccess = true;
        received.httpCode = 200;
        received.rawBody = "{}";
        assertFalse(received.isCached());

        DrivingTips stored = gson.fromJson(gson.toJson(received), DrivingTips.class);

        assertTrue(stored.isCached());
        assertFalse(stored.isSuccess);
        assertEquals(1, stored.size());
        assertEquals("Brake early", stored.tips.get(0).body);
    }
}
