package com.talvario.drivewell.model.types;

/**
 * Receives the outcome of a request handed to the task scheduler. post gets every result that
 * comes back, failed ones included; the other hooks do nothing unless overridden.
 */
public abstract class QueuedNetworkCallback<T> implements Callback<T> {

    @Override
    public abstract void post(T result);

    /**
     * The server answered that this device is no longer authorized; post follows with the same
     * result.
     */
    public void deauthorized(T result) {
    }

    /**
     * The scheduler did not send the request, since a recent copy is at hand.
     */
    public void skipped() {
    }

    /**
     * The request waits until the network returns.
     */
    public void enqueued() {
    }
}
