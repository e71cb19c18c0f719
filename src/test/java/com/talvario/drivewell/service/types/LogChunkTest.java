package com.talvario.drivewell.service.types;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogChunkTest {
    @Test
    public void bytesSurviveTheJsonRoundTrip() {
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        LogChunk chunk = new LogChunk();
        chunk.setData(new byte[]{1, 2, (byte) 0xFF});
        chunk.xferOffset = 2048;
        LogChunk back = gson.fromJson(gson.toJson(chunk), LogChunk.class);
        assertArrayEquals(new byte[]{1, 2, (byte) 0xFF}, back.getData());
        assertEquals(2048, back.xferOffset);
        assertEquals(0, new LogChunk().getData().length);
    }
}
