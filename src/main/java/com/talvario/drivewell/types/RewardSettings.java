/*
 * Holds a reward program's settings: a list of score-threshold levels with reward amounts, the
 * reward unit, the program start and end, and a reward interval in days. All fields are final and
 * set once in the constructor; toString prints them for logging.
 */
package com.talvario.drivewell.types;

import java.util.Date;
import java.util.List;

public class RewardSettings {
    /**
     * The list and both Dates are stored as passed, so any change the caller makes to them later
     * shows through this object.
     */
    public final List<RewardLevels> rewardLevels;
    public final String rewardUnits;
    public final Date programStartDateTime;
    public final Date programEndDateTime;
    public final int rewardIntervalDays;


    public RewardSettings(List<RewardLevels> rewardLevels, String rewardUnits, Date programStartDateTime, Date programEndDateTime, int rewardIntervalDays) {
        this.rewardLevels = rewardLevels;
        this.rewardUnits = rewardUnits;
        this.programStartDateTime = programStartDateTime;
        this.programEndDateTime = programEndDateTime;
        this.rewardIntervalDays = rewardIntervalDays;
    }

    @Override
    public String toString() {
        return "RewardSettings{" +
                "rewardLevels=" + rewardLevels +
                ", rewardUnits='" + rewardUnits + '\'' +
                ", programStartDateTime=" + programStartDateTime +
                ", programEndDateTime=" + programEndDateTime +
                ", rewardIntervalDays=" + rewardIntervalDays +
                '}';
    }

    /**
     * RewardLevels is a non-static inner class, so creating one needs an enclosing RewardSettings
     * instance, as in settings.new RewardLevels(t, a).
     */
    public class RewardLevels {
        public final float scoreThreshold;
        public final float rewardAmount;

        public RewardLevels(float scoreThreshold, float rewardAmount) {
            this.scoreThreshold = scoreThreshold;
            this.rewardAmount = rewardAmount;
        }

        @Override
        public String toString() {
            return "RewardLevels{" +
                    "scoreThreshold=" + scoreThreshold +
                    ", rewardAmount=" + rewardAmount +
                    '}';
        }
    }
}
