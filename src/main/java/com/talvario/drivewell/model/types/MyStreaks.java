package com.talvario.drivewell.model.types;

/**
 * Bus event: the local five-star streaks, in trips; -1 when not known.
 */
public class MyStreaks {
    public final int current;
    public final int best;

    public MyStreaks(int current, int best) {
        this.current = current;
        this.best = best;
    }

    @Override
    public String toString() {
        return "MyStreaks{current=" + current + ", best=" + best + "}";
    }
}
