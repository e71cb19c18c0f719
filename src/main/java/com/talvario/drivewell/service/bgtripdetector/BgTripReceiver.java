/*
 * Receives broadcasts and passes each intent, with a completion callback, to the BgTripDetector
 * singleton's event queue. onReceive calls goAsync, and its callback shuts CmtService down and
 * finishes the pending result once the detector calls onFinished. bootstrap queues a synthetic
 * bootstrap intent with a no-op callback and stamps sLastPoke. poke reads that shared timestamp
 * under the class lock to rate-limit bootstrap calls.
 */
package com.talvario.drivewell.service.bgtripdetector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.service.CLog;

import java.util.concurrent.TimeUnit;

/**
 * Receives background trip broadcasts and hands them to BgTripDetector,
 * keeping the broadcast alive until the detector reports completion.
 */
public class BgTripReceiver extends BroadcastReceiver {
    static final String TAG = "BgTripReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getAction();
        CmtService.init(context, "BgTripReceiver", intent);
        // goAsync lets onReceive return while the detector works; finish is called only from the
        // callback below, so the broadcast stays open until onFinished runs.
        final PendingResult pendingResult = goAsync();

        TripCompletionCallback callback = new TripCompletionCallback() {
            @Override
            public void onFinished() {
                // Shutdown pairs with the CmtService.init call made at the start of onReceive and
                // runs before the broadcast is released.
                CmtService.shutdown();

                pendingResult.finish();
            }
        };
        BgTripDetector btd = BgTripDetector.getInstance(context);
        btd.enqueueEvent(context, intent, callback);
    }

    /**
     * Uptime in milliseconds of the last bootstrap, guarded by the class lock and written by both
     * bootstrap and poke; it starts at 0.
     */
    static private long sLastPoke;

    /**
     * Sends a bootstrap event to BgTripDetector with a callback that does nothing.
     */
    public static void bootstrap(@NonNull String trigger, @NonNull final Context context) {
        synchronized (BgTripReceiver.class) {
            sLastPoke = SystemClock.uptimeMillis();
        }

        TripCompletionCallback callback = new TripCompletionCallback() {
            @Override
            public final void onFinished() {
            }
        };
        BgTripDetector btd = BgTripDetector.getInstance(context);
        btd.enqueueEvent(context, new Intent("com.talvario.bgtripdetector.action.ACTION_BOOTSTRAP"), callback);
    }

    /**
     * Bootstraps, but no more than once per 5 minutes.
     */
    public static void poke(@NonNull String trigger,
                            @NonNull final Context context) {
        boolean bootstrap = false;
        synchronized (BgTripReceiver.class) {
            long now = SystemClock.uptimeMillis();
            // uptimeMillis counts from boot, so with sLastPoke still 0 a poke at uptime 200000 ms
            // does nothing (200000 < 300000), while one at 400000 ms bootstraps; a direct
            // bootstrap call also restarts the five-minute window.
            if (now - sLastPoke > TimeUnit.MINUTES.toMillis(5)) {
                CLog.i(TAG, "poke->bootstrap, trigger=" + trigger);
                bootstrap = true;
                sLastPoke = now;
            }
        }
        // bootstrap runs outside the lock and stamps sLastPoke again itself.
        if (bootstrap) {
            bootstrap(trigger, context);
        }
    }
}
