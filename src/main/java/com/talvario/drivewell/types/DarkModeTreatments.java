package com.talvario.drivewell.types;

/**
 * How much of the app a user sees while the program is rolled out: DARK records only, SEMILIVE
 * shows trips but no achievements, LIVE shows everything.
 */
public class DarkModeTreatments {
    public enum Mode {
        DARK,
        SEMILIVE,
        LIVE
    }
}
