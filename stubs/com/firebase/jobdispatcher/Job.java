// Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher, not served by a registry): a job
// description, built with Job.Builder and handed to FirebaseJobDispatcher. It travels to its
// JobService as the extras of the service's start intent.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class Job implements JobParameters {
    static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    private static final String EXTRA_TAG = "com.firebase.jobdispatcher.tag";
    private static final String EXTRA_SERVICE = "com.firebase.jobdispatcher.service";
    private static final String EXTRA_RECURRING = "com.firebase.jobdispatcher.recurring";
    private static final String EXTRA_LIFETIME = "com.firebase.jobdispatcher.lifetime";
    private static final String EXTRA_WINDOW = "com.firebase.jobdispatcher.window";
    private static final String EXTRA_REPLACE = "com.firebase.jobdispatcher.replace";
    private static final String EXTRA_RETRY = "com.firebase.jobdispatcher.retry";
    private static final String EXTRA_CONSTRAINTS = "com.firebase.jobdispatcher.constraints";
    private static final String EXTRA_EXTRAS = "com.firebase.jobdispatcher.extras";
    private static final String EXTRA_ATTEMPT = "com.firebase.jobdispatcher.attempt";

    final String tag;
    final String service;
    final boolean recurring;
    final int lifetime;
    final JobTrigger trigger;
    final boolean replaceCurrent;
    final RetryStrategy retryStrategy;
    final int[] constraints;
    final Bundle extras;
    /** Retries made so far since the job last ran to its end. */
    final int attempt;

    private Job(String tag, String service, boolean recurring, int lifetime, JobTrigger trigger,
                boolean replaceCurrent, RetryStrategy retryStrategy, int[] constraints, Bundle extras, int attempt) {
        this.tag = tag;
        this.service = service;
        this.recurring = recurring;
        this.lifetime = lifetime;
        this.trigger = trigger;
        this.replaceCurrent = replaceCurrent;
        this.retryStrategy = retryStrategy;
        this.constraints = constraints;
        this.extras = extras;
        this.attempt = attempt;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }

    @Override
    public boolean isRecurring() {
        return recurring;
    }

    @Override
    public JobTrigger getTrigger() {
        return trigger;
    }

    Job withAttempt(int newAttempt) {
        return new Job(tag, service, recurring, lifetime, trigger, replaceCurrent, retryStrategy, constraints, extras, newAttempt);
    }

    /** The intent that starts this job's service; one per tag, so a newer schedule replaces it. */
    Intent toIntent(Context context) {
        Intent intent = new Intent(ACTION_EXECUTE);
        intent.setClassName(context.getPackageName(), service);
        intent.setData(Uri.fromParts("jobdispatcher", tag, null));
        intent.putExtra(EXTRA_TAG, tag);
        intent.putExtra(EXTRA_SERVICE, service);
        intent.putExtra(EXTRA_RECURRING, recurring);
        intent.putExtra(EXTRA_LIFETIME, lifetime);
        intent.putExtra(EXTRA_WINDOW, new int[]{trigger.windowStart, trigger.windowEnd});
        intent.putExtra(EXTRA_REPLACE, replaceCurrent);
        intent.putExtra(EXTRA_RETRY, new int[]{retryStrategy.policy, retryStrategy.initialBackoffSeconds,
                retryStrategy.maximumBackoffSeconds});
        intent.putExtra(EXTRA_CONSTRAINTS, constraints);
        intent.putExtra(EXTRA_EXTRAS, extras);
        intent.putExtra(EXTRA_ATTEMPT, attempt);
        return intent;
    }

    /** The job an intent made by toIntent carries, or null for any other intent. */
    static Job fromIntent(Intent intent) {
        if (intent == null || !ACTION_EXECUTE.equals(intent.getAction()) || intent.getStringExtra(EXTRA_TAG) == null) {
            return null;
        }
        int[] window = intent.getIntArrayExtra(EXTRA_WINDOW);
        int[] retry = intent.getIntArrayExtra(EXTRA_RETRY);
        Bundle extras = intent.getBundleExtra(EXTRA_EXTRAS);
        return new Job(intent.getStringExtra(EXTRA_TAG), intent.getStringExtra(EXTRA_SERVICE),
                intent.getBooleanExtra(EXTRA_RECURRING, false), intent.getIntExtra(EXTRA_LIFETIME, Lifetime.UNTIL_NEXT_BOOT),
                new JobTrigger(window[0], window[1]), intent.getBooleanExtra(EXTRA_REPLACE, false),
                new RetryStrategy(retry[0], retry[1], retry[2]), intent.getIntArrayExtra(EXTRA_CONSTRAINTS),
                extras != null ? extras : new Bundle(), intent.getIntExtra(EXTRA_ATTEMPT, 0));
    }

    public static final class Builder {
        private String tag;
        private Class<? extends JobService> service;
        private boolean recurring;
        private int lifetime = Lifetime.UNTIL_NEXT_BOOT;
        private JobTrigger trigger = Trigger.NOW;
        private boolean replaceCurrent;
        private RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;
        private int[] constraints = new int[0];
        private Bundle extras;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            this.retryStrategy = retryStrategy;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = constraints;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        /** Throws IllegalStateException for a job that lacks a service or tag, or repeats with no window. */
        public Job build() {
            if (service == null || tag == null) {
                throw new IllegalStateException("a job needs a service and a tag");
            }
            if (recurring && trigger.windowEnd == 0) {
                throw new IllegalStateException("a recurring job needs an execution window");
            }
            return new Job(tag, service.getName(), recurring, lifetime, trigger, replaceCurrent, retryStrategy,
                    constraints, extras != null ? new Bundle(extras) : new Bundle(), 0);
        }
    }
}
