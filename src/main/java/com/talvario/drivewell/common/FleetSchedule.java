/*
 * Immutable value for a recording schedule's standby flag and optional end time. It converts to
 * and from a broadcast Intent for the schedule-changed action. toIntent and fromIntent use the
 * same extra keys, and the end time travels as epoch milliseconds.
 */
package com.talvario.drivewell.common;

import android.content.Intent;

import java.util.Date;

public class FleetSchedule {
    public final boolean inStandby;
    public final Date endTime;

    public FleetSchedule(boolean inStandby, Date endTime) {
        this.inStandby = inStandby;
        this.endTime = endTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FleetSchedule that = (FleetSchedule) o;

        if (inStandby != that.inStandby) return false;
        // Dates compare by instant, and two null end times count as equal.
        return endTime != null ? endTime.equals(that.endTime) : that.endTime == null;

    }

    @Override
    public String toString() {
        return "[inStandby=" + inStandby + ", endTime=" + endTime + "]";
    }

    public static Intent toIntent(FleetSchedule schedule) {
        Intent i = new Intent("com.talvario.action.ACTION_RECORDING_SCHEDULE_CHANGED");

        // A null schedule is sent as standby false with no end time, so fromIntent turns it into
        // FleetSchedule(false, null) rather than null.
        if (schedule == null) {
            i.putExtra("com.talvario.extra.EXTRA_RECORDING_SCHEDULE_IN_STANDBY", false);
        } else {
            i.putExtra("com.talvario.extra.EXTRA_RECORDING_SCHEDULE_IN_STANDBY", schedule.inStandby);

            if (schedule.endTime != null) {
                i.putExtra("com.talvario.extra.EXTRA_RECORDING_SCHEDULE_END_TS", schedule.endTime.getTime());
            }
        }

        return i;
    }

    public static FleetSchedule fromIntent(Intent i) {
        Date endTime = null;
        // endTime is set only when the extra is present, so a schedule without an end time
        // round-trips with a null endTime.
        if (i.hasExtra("com.talvario.extra.EXTRA_RECORDING_SCHEDULE_END_TS")) {
            long endTs = i.getLongExtra("com.talvario.extra.EXTRA_RECORDING_SCHEDULE_END_TS", 0);
            endTime = new Date(endTs);
        }

        return new FleetSchedule(
                i.getBooleanExtra("com.talvario.extra.EXTRA_RECORDING_SCHEDULE_IN_STANDBY", false),
                endTime);
    }
}
