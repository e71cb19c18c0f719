// Stand-in for Google Play services tasks (com.google.android.gms.tasks): a host library on the phone,
// not served by a registry. Thrown by Task.getResult on a failed task.
package com.google.android.gms.tasks;

public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
