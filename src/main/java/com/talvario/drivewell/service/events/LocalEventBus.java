package com.talvario.drivewell.service.events;

import android.content.Context;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The service's own event bus, apart from the app's. Events are posted from the service thread,
 * so any thread may post.
 */
public class LocalEventBus {

    private static LocalEventBus sInstance;

    private final Bus mBus = new Bus(ThreadEnforcer.ANY, "LocalEventBus");

    public static synchronized LocalEventBus get(Context context) {
        if (sInstance == null) {
            sInstance = new LocalEventBus();
        }
        return sInstance;
    }

    public void post(Object event) {
        mBus.post(event);
    }
}
