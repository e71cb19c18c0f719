package com.talvario.drivewell.util;

/**
 * Small function types for work handed to Rx (DwRxFragment).
 */
public class RX {

    /**
     * Makes a value, e.g. on a background thread.
     */
    public interface Producer<T> {
        T get() throws Exception;
    }

    /**
     * Takes a value or an error, e.g. on the main thread.
     */
    public interface Consumer<T> {
        void accept(T t) throws Exception;
    }
}
