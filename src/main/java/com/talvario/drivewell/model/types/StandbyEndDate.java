package com.talvario.drivewell.model.types;

/**
 * When standby mode ends, in ms since the epoch; 0 when the service is not in standby.
 */
public class StandbyEndDate {
    public final long endTime;

    public StandbyEndDate(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        return "StandbyEndDate{endTime=" + endTime + "}";
    }
}
