package com.talvario.drivewell.common;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.TimeZone;

/**
 * Reads a TimeZone from its id ("America/Chicago" or "GMT-05:00"); an id Java does not know
 * gives GMT, as TimeZone.getTimeZone does.
 */
public class TimeZoneDeserializer implements JsonDeserializer<TimeZone> {

    @Override
    public TimeZone deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        return TimeZone.getTimeZone(json.getAsString());
    }
}
