// Stand-in for Google Play services tasks (com.google.android.gms.tasks): a host library on the phone,
// not served by a registry. The stand-in's calls finish before they return, so every Task is complete
// when it is handed out and its listeners are called at once.
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

public final class Task<TResult> {
    private final TResult mResult;
    private final Exception mException;

    Task(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public boolean isComplete() {
        return true;
    }

    public boolean isSuccessful() {
        return mException == null;
    }

    /** The result; throws RuntimeExecutionException when the task failed. */
    public TResult getResult() {
        if (mException != null) {
            throw new RuntimeExecutionException(mException);
        }
        return mResult;
    }

    public Exception getException() {
        return mException;
    }

    @NonNull
    public Task<TResult> addOnCompleteListener(@NonNull OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
