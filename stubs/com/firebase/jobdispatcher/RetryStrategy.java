// Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher, not served by a registry): the
// back-off before a job that asked to be rescheduled runs again.
package com.firebase.jobdispatcher;

public final class RetryStrategy {
    public static final int RETRY_POLICY_EXPONENTIAL = 1;
    public static final int RETRY_POLICY_LINEAR = 2;

    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(RETRY_POLICY_EXPONENTIAL, 30, 3600);
    public static final RetryStrategy DEFAULT_LINEAR = new RetryStrategy(RETRY_POLICY_LINEAR, 30, 3600);

    final int policy;
    final int initialBackoffSeconds;
    final int maximumBackoffSeconds;

    RetryStrategy(int policy, int initialBackoffSeconds, int maximumBackoffSeconds) {
        this.policy = policy;
        this.initialBackoffSeconds = initialBackoffSeconds;
        this.maximumBackoffSeconds = maximumBackoffSeconds;
    }

    /** Seconds to wait before the given retry (0 = first retry). */
    int backoffSeconds(int retry) {
        long delay;
        if (policy == RETRY_POLICY_EXPONENTIAL) {
            delay = (long) initialBackoffSeconds << Math.min(retry, 20);
        } else {
            delay = (long) initialBackoffSeconds * (retry + 1);
        }
        return (int) Math.min(delay, maximumBackoffSeconds);
    }
}
