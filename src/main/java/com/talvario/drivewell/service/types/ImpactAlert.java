/*
 * Holds one tag impact event and the data gathered for it. A constructor fills in tag identity and
 * impact details from `TagInfo` and, optionally, `TagImpactData`. Callers then enrich the alert:
 * `updateWithFeData` pulls acceleration and version data from a second alert, `addLocations`
 * merges GPS fixes without duplicate seconds, `setTagLog` attaches log chunks, and
 * `updateTagTimeDelta` records how long has passed since creation.
 */
package com.talvario.drivewell.service.types;

import android.os.SystemClock;

import com.talvario.drivewell.api.Version;
import com.talvario.drivewell.service.tag.TagInfo;
import com.talvario.drivewell.service.tuple.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImpactAlert {
    private static final String TAG = ImpactAlert.class.getSimpleName();
    /**
     * The shared counter starts at 0 and increases by one for each instance. `msgId` takes the
     * next value and is shown only in `toString`. Being `transient`, it is skipped by serializers
     * that honor the modifier.
     */
    private static int MESSAGE_COUNTER = 0;
    private transient int msgId = MESSAGE_COUNTER++;

    private List<LatLonTs> locations = new ArrayList<>();

    private final Integer durationMs;

    private final Double planarMagnitude;

    private Version tagFwVersion;

    private Version tagHwVersion;

    private Integer logOffset;
    private long tagTimeDelta;
    private int tagConnectionNumber;
    public final short tagImpactId;
    /**
     * Stored in seconds on the `SystemClock.elapsedRealtime` timebase, so `updateTagTimeDelta` can
     * subtract it from a later reading.
     */
    private final transient long elapsedRealtimeSec;
    public transient String ticks;
    private AccelData tagAccelData;
    private AccelData phoneAccelData;
    private long tripNumber;

    private final Long filterengineTs;
    private final Long phoneTs;
    private String tagMacAddress;

    private List<LogChunk> tagImpactData;

    /**
     * Builds a count-only alert. Duration, magnitude, both timestamps and `logOffset` stay null
     * because no impact data is supplied.
     */
    public ImpactAlert(TagInfo tagInfo, short count, long elapsedRealtimeSec) {
        tagMacAddress = tagInfo.macAddress;
        tripNumber = tagInfo.tripNumber;
        tagConnectionNumber = tagInfo.getConnectionNumber();
        durationMs = null;
        planarMagnitude = null;
        filterengineTs = null;
        phoneTs = null;
        tagImpactId = count;
        this.elapsedRealtimeSec = elapsedRealtimeSec;
    }

    public ImpactAlert(TagInfo tagInfo, TagImpactData tagImpactData, long elapsedRealtimeSec, long systemTimeMs, long feTimeMs) {
        tagMacAddress = tagInfo.macAddress;
        tripNumber = tagInfo.tripNumber;
        tagConnectionNumber = tagInfo.getConnectionNumber();
        logOffset = tagImpactData.logOffset;
        tagImpactId = tagImpactData.count;
        this.filterengineTs = feTimeMs;
        this.phoneTs = systemTimeMs;
        this.durationMs = tagImpactData.durationMs;
        this.planarMagnitude = tagImpactData.planarMagnitude;
        this.elapsedRealtimeSec = elapsedRealtimeSec;
    }

    /**
     * Only the references are copied, so this alert and the source share the same `AccelData` and
     * `Version` objects. The location list, the log and this alert's own identifiers are left
     * unchanged.
     */
    public void updateWithFeData(ImpactAlert impactAlert) {
        phoneAccelData = impactAlert.phoneAccelData;
        tagAccelData = impactAlert.tagAccelData;
        tagFwVersion = impactAlert.tagFwVersion;
        tagHwVersion = impactAlert.tagHwVersion;
    }

    /**
     * Converts the current elapsed-realtime milliseconds to whole seconds before subtracting. For
     * example, if the alert was created at 100 s and this runs at 103500 ms, the result is 103 -
     * 100 = 3.
     */
    public void updateTagTimeDelta() {
        tagTimeDelta = SystemClock.elapsedRealtime() / 1000 - elapsedRealtimeSec;
    }

    public long getTagTimeDelta() {
        return tagTimeDelta;
    }

    public String getMacAddress() {
        return tagMacAddress;
    }

    /**
     * A null or empty deque leaves the list untouched. Existing entries already store `ts` in
     * seconds, because `LatLonTs` divides it, so incoming millisecond stamps are also divided by
     * 1000 before comparison. For example, fixes at 12345678 ms and 12345999 ms both map to 12345,
     * so only the first one is added. This also covers duplicates inside the same deque.
     */
    public void addLocations(Deque<Location> locationDeque) {
        if (locationDeque == null || locationDeque.size() == 0) {
            return;
        }
        // Dedupe the locations via timestamp (in seconds) before adding them to the ImpactAlert
        Set<Long> timestamps = new HashSet<>();
        for (LatLonTs locationTs : locations) {
            timestamps.add(locationTs.ts);
        }
        int beforeSize = locations.size();
        for (Location location : locationDeque) {
            if (timestamps.add(location.ts / 1000)) {
                locations.add(new LatLonTs(location.lat, location.lon, location.sp, location.acc, location.ts));
            }
        }
    }

    public void setTagLog(List<LogChunk> data) {
        this.tagImpactData = data;
    }

    @Override
    public String toString() {
        return "{" +
                "msgId=" + msgId +
                ", phoneTs=" + phoneTs +
                ", macAddress='" + tagMacAddress + '\'' +
                ", tripNumber=" + tripNumber +
                ", tagConnectionNumber=" + tagConnectionNumber +
                ", tagImpactId=" + tagImpactId +
                ", tagTimeDelta=" + tagTimeDelta +
                ", durationMs=" + durationMs +
                ", logOffset=" + logOffset +
                '}';
    }

    private class LatLonTs {
        public final double lat;
        public final double lon;
        public final float sp;
        public final float acc;
        public final long ts;

        private LatLonTs(double lat, double lon, float sp, float acc, long ts) {
            this.lat = lat;
            this.lon = lon;
            this.sp = sp;
            this.acc = acc;
            // Converts the millisecond timestamp to seconds, which is the unit the dedupe set in
            // `addLocations` compares against.
            this.ts = ts / 1000;
        }
    }

    private class AccelData {
        final long ts;
        final int rate;
        final float[][] data;

        public AccelData(long elapsedRealTime, int rate, float[][] data) {
            this.ts = elapsedRealTime;
            this.rate = rate;
            this.data = data;
        }

        @Override
        public String toString() {
            // A null sample array is reported as length -1, so it can be told apart from an empty
            // array.
            int len = data != null ? data.length : -1;
            return "AccelData{" +
                    "ts=" + ts +
                    ", rate=" + rate +
                    ", dataLength=" + len +
                    '}';
        }

        /**
         * Makes a deep copy by cloning each row of the sample matrix. Later changes to the source
         * arrays therefore do not affect this copy.
         */
        AccelData(AccelData copy) {
            this.ts = copy.ts;
            this.rate = copy.rate;
            if (copy.data == null) {
                data = null;
            } else {
                data = new float[copy.data.length][];
                for (int i = 0; i < copy.data.length; ++i) {
                    data[i] = Arrays.copyOf(copy.data[i], copy.data[i].length);
                }
            }
        }
    }
}
