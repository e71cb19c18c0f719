package com.talvario.drivewell.service.types;

/**
 * An impact alert of a tag: its planar magnitude (g), the tag's impact count (the alert id), where
 * it sits in the trip log, how long it lasted and how many seconds before the alert it happened.
 */
public class TagImpactData {
    public final Double planarMagnitude;
    public final short count;
    public final Integer logOffset;
    public final Integer durationMs;
    public final short secondsAgo;

    public TagImpactData(double planarMagnitude, int count, int logOffset, short durationMs, short secondsAgo) {
        this.planarMagnitude = planarMagnitude;
        this.count = (short) count;
        this.logOffset = logOffset;
        this.durationMs = (int) durationMs;
        this.secondsAgo = secondsAgo;
    }

    @Override
    public String toString() {
        return "TagImpactData [count=" + count + ", magnitude=" + planarMagnitude + ", logOffset=" + logOffset
                + ", durationMs=" + durationMs + ", secondsAgo=" + secondsAgo + "]";
    }
}
