package com.talvario.drivewell.common;

import java.util.Date;
import java.util.List;

/**
 * A fleet driver's off-duty periods (pref RECORDING_SCHEDULE_JSON), in ascending order.
 */
public class RecordingSchedule {
    public static final boolean RECORDING_SCHEDULE_ACTIVE_DEFAULT = false;

    public List<StandbyTime> standbyTime;

    public static class StandbyTime {
        public Date start;
        public Date end;
    }
}
