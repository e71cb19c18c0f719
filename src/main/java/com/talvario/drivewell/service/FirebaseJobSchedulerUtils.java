package com.talvario.drivewell.service;

import android.content.Context;
import android.support.annotation.NonNull;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;

/**
 * The one job dispatcher of the process, on the application context.
 */
public class FirebaseJobSchedulerUtils {

    private static FirebaseJobDispatcher sDispatcher;

    public static synchronized FirebaseJobDispatcher get(@NonNull Context context) {
        if (sDispatcher == null) {
            sDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context.getApplicationContext()));
        }
        return sDispatcher;
    }
}
