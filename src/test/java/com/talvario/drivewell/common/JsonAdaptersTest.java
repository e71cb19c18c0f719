package com.talvario.drivewell.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import org.junit.Test;

import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/**
 * The adapters as CmtService.getGson and AppModel register them.
 */
public class JsonAdaptersTest {
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateDeserializer())
            .registerTypeAdapter(Date.class, new DateSerializer())
            .registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer())
            .registerTypeAdapter(TimeZone.class, new TimeZoneSerializer())
            .create();

    @Test
    public void dateIsWrittenInUtcAndReadBackToTheMillisecond() {
        Date date = new Date(1488377109250L);
        String json = gson.toJson(date, Date.class);
        assertEquals("\"2017-03-01T14:05:09.250Z\"", json);
        assertEquals(date, gson.fromJson(json, Date.class));
    }

    @Test
    public void serverDatesWithoutMillisecondsOrWithOffsetsAreRead() {
        assertEquals(1488377109000L, gson.fromJson("\"2017-03-01T14:05:09Z\"", Date.class).getTime());
        assertEquals(1488377109000L, gson.fromJson("\"2017-03-01T16:05:09+02:00\"", Date.class).getTime());
    }

    @Test(expected = JsonParseException.class)
    public void badDateFailsTheParse() {
        gson.fromJson("\"yesterday\"", Date.class);
    }

    @Test
    public void timeZoneTravelsAsItsId() {
        TimeZone tz = TimeZone.getTimeZone("America/Chicago");
        String json = gson.toJson(tz, TimeZone.class);
        assertEquals("\"America/Chicago\"", json);
        assertEquals(tz, gson.fromJson(json, TimeZone.class));
    }
}
