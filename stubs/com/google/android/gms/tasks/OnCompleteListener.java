// Stand-in for Google Play services tasks (com.google.android.gms.tasks): a host library on the phone,
// not served by a registry. Told when a Task completes.
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

public interface OnCompleteListener<TResult> {
    void onComplete(@NonNull Task<TResult> task);
}
