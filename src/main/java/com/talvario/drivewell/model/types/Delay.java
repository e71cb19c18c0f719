package com.talvario.drivewell.model.types;

/**
 * How soon a request must run: NONE sends it now; OK lets the task scheduler put it off or skip
 * it while a fresh copy is at hand.
 */
public enum Delay {
    NONE,
    OK
}
