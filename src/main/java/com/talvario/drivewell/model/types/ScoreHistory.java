package com.talvario.drivewell.model.types;

import java.util.Date;
import java.util.List;

/**
 * The history of one score category, oldest first.
 */
public class ScoreHistory {
    public enum Handle {
        OVERALL,
        ACCELERATION,
        BRAKING,
        CORNERING,
        SPEEDING,
        DISTRACTION,
        COVERAGE,
        DISTANCE,
        SMOOTHNESS,
        ROADS,
        NIGHT,
        TIME_OF_DAY
    }

    public static class DataPoint {
        public Date date;
        public float score;

        @Override
        public String toString() {
            return "DataPoint{date=" + date + ", score=" + score + "}";
        }
    }

    public Handle handle;
    public List<DataPoint> data;

    @Override
    public String toString() {
        return "ScoreHistory{handle=" + handle + ", data=" + data + "}";
    }
}
