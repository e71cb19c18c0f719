package com.talvario.drivewell.model.util;

import com.talvario.drivewell.model.types.LatLng;

import java.util.List;

/**
 * The encoded polyline format used by static map URLs: each coordinate is rounded to 1e-5
 * degrees and stored as its difference from the previous one, five bits per character.
 */
public class PolylineEncoding {

    private PolylineEncoding() {
    }

    public static String encode(List<LatLng> points) {
        StringBuilder result = new StringBuilder();
        long lastLat = 0;
        long lastLon = 0;
        for (LatLng point : points) {
            long lat = Math.round(point.lat * 1e5);
            long lon = Math.round(point.lon * 1e5);
            encodeValue(lat - lastLat, result);
            encodeValue(lon - lastLon, result);
            lastLat = lat;
            lastLon = lon;
        }
        return result.toString();
    }

    private static void encodeValue(long value, StringBuilder result) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            result.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        result.append((char) (value + 63));
    }
}
