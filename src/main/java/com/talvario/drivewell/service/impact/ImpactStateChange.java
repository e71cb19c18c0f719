/*
 * A message carried on ImpactManager's change queue: a type plus the one payload that type uses.
 * It is built with of() and chained setters. Payloads that are never set stay null.
 */
package com.talvario.drivewell.service.impact;

import com.talvario.drivewell.service.tuple.Location;
import com.talvario.drivewell.service.types.LogChunk;

public class ImpactStateChange {
    public enum Type {
        START,
        LOCATION,
        TAGLOG,
        FE_IMPACT_DATA,
        PING,
    }

    public static ImpactStateChange of(Type type) {
        return new ImpactStateChange(type);
    }

    /**
     * Package-visible so ImpactManager can switch on it directly.
     */
    final Type type;

    private Location location;
    private LogChunk logChunk;
    private String text;

    private ImpactStateChange(Type type) {
        this.type = type;
    }

    /**
     * Returns this so the payload can be set in the same expression as of().
     */
    public ImpactStateChange setLocation(Location location) {
        this.location = location;
        return this;
    }

    public Location getLocation() {
        return location;
    }

    public LogChunk getLogChunk() {
        return logChunk;
    }

    public ImpactStateChange setLogChunk(LogChunk logChunk) {
        this.logChunk = logChunk;
        return this;
    }

    public String getText() {
        return text;
    }

    public ImpactStateChange setText(String text) {
        this.text = text;
        return this;
    }
}
