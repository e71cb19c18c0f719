package com.talvario.drivewell.model.types;

/**
 * The current and best run of trips without an event in one score category.
 */
public class Streak {
    public static class CurrentStreak {
        public int tripCount;
        public float distanceKm;

        @Override
        public String toString() {
            return "{tripCount=" + tripCount + ", distanceKm=" + distanceKm + "}";
        }
    }

    public static class BestStreak {
        public int tripCount;
        public float distanceKm;

        @Override
        public String toString() {
            return "{tripCount=" + tripCount + ", distanceKm=" + distanceKm + "}";
        }
    }

    public ScoreHistory.Handle handle;
    public CurrentStreak current;
    public BestStreak best;

    @Override
    public String toString() {
        return "Streak{handle=" + handle + ", current=" + current + ", best=" + best + "}";
    }
}
