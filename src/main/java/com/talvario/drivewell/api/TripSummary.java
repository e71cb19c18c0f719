package com.talvario.drivewell.api;

import java.util.TimeZone;

/**
 * One trip as the trip list shows it: a pending drive on the phone, or a drive the server has
 * (ProcessedTripSummary adds the results). Equality compares every field, so a changed trip list
 * is seen as changed.
 */
public class TripSummary {
    public String driveId;
    public int processingSequence;
    public boolean pendingTrip;
    public TimeZone tz;
    public DateTimePosition start;
    public DateTimePosition end;
    public float distanceMapmatchedKm;
    public TripState tripState;
    public boolean hide;
    public String tagMacAddress;

    public TripSummary(String driveId, int processingSequence, boolean pendingTrip, TimeZone tz,
                       DateTimePosition start, DateTimePosition end, float distanceMapmatchedKm,
                       TripState tripState, boolean hide, String tagMacAddress) {
        this.driveId = driveId;
        this.processingSequence = processingSequence;
        this.pendingTrip = pendingTrip;
        this.tz = tz;
        this.start = start;
        this.end = end;
        this.distanceMapmatchedKm = distanceMapmatchedKm;
        this.tripState = tripState;
        this.hide = hide;
        this.tagMacAddress = tagMacAddress;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TripSummary other = (TripSummary) obj;
        return processingSequence == other.processingSequence
                && pendingTrip == other.pendingTrip
                && Float.compare(distanceMapmatchedKm, other.distanceMapmatchedKm) == 0
                && hide == other.hide
                && tripState == other.tripState
                && same(driveId, other.driveId)
                && same(tz, other.tz)
                && same(start, other.start)
                && same(end, other.end)
                && same(tagMacAddress, other.tagMacAddress);
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return driveId == null ? 0 : driveId.hashCode();
    }

    @Override
    public String toString() {
        return "TripSummary [driveId=" + driveId + ", tripState=" + tripState + ", start=" + start
                + ", end=" + end + ", hide=" + hide + ", seq=" + processingSequence + "]";
    }
}
