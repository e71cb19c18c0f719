package com.talvario.drivewell.common;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads an ISO 8601 date-time ("2017-03-01T14:05:09Z", with or without milliseconds, with 'Z' or
 * an offset such as "+02:00").
 */
public class DateDeserializer implements JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        String text = json.getAsString().trim();
        // "Z" and "+hh:mm" become "+0000" and "+hhmm" for the pattern's Z
        String normalized = text.endsWith("Z") ? text.substring(0, text.length() - 1) + "+0000"
                : text.replaceFirst("([+-]\\d\\d):?(\\d\\d)$", "$1$2");
        String pattern = normalized.indexOf('.') >= 0 ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ" : "yyyy-MM-dd'T'HH:mm:ssZ";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        try {
            return format.parse(normalized);
        } catch (ParseException e) {
            throw new JsonParseException("Unparseable date: " + text, e);
        }
    }
}
