package com.talvario.drivewell.model.types;

/**
 * A queued-network callback for callers that only want the result.
 */
public abstract class NetworkCallback<T> extends QueuedNetworkCallback<T> {
}
