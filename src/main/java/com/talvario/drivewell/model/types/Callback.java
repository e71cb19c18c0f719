package com.talvario.drivewell.model.types;

/**
 * Receives the result of a local load.
 */
public interface Callback<T> {
    void post(T result);
}
