package com.talvario.drivewell.service.btscan;

import android.content.Context;
import android.support.annotation.NonNull;

import com.talvario.drivewell.api.TagConstants;
import com.talvario.drivewell.service.CLog;

/**
 * Handles registration of scan callbacks.
 */
public abstract class BtScanRegistrar {
    private final BtScanCallback callback;

    /**
     * true means registered and false means not registered.
     */
    private Boolean registered = null;  // null while the registration state is unknown

    private boolean startPending = false;  // true while a posted start has not yet completed

    private final Context context;
    private final BtLeScanner scanner;

    BtScanRegistrar(@NonNull Context context, @NonNull BtScanCallback callback, @NonNull BtLeScanner scanner) {
        this.context = context.getApplicationContext();
        this.callback = callback;
        this.scanner = scanner;
    }

    /**
     * hasPendingUpdate forces a new start even while already registered.
     */
    synchronized void register(boolean hasPendingUpdate) {
        // Only register while not registered, or when a previous failure is due for retry
        if (hasPendingUpdate || registered == null || !registered || (callback.hasPreviousFailure() && callback.isRetryDue())) {
            // registered changes only when the posted start completes on the main thread. Until
            // then it keeps its previous value.
            startPending = true;
            scanner.start(new RegistrationCallback() {
                @Override
                public void onSuccess() {
                    CLog.i("BtScanRegistrar", "start: registered " + scanner.scanType + " " +
                            (callback.hasPreviousFailure() ? " due to previous failure" : ""));
                    callback.clearFailure();
                    startPending = false;
                    registered = true;
                }

                @Override
                public void onFailure(Exception exp) {
                    CLog.w("BtScanRegistrar", "start: failed to register " + (exp != null ? exp.getMessage() : ""));
                    // Leaving registered false makes the next register call try again.
                    startPending = false;
                    registered = false;
                }
            });
        }
    }

    synchronized void unregister() {
        // If the state is unknown and scanning is not permitted, treat it as unregistered
        if (registered == null && !TagConstants.hasScanPermissions(context)) {
            registered = false;
            return;
        }

        // A stop is also attempted when the state is unknown or a start is still pending.
        if (registered == null || registered || startPending) {
            scanner.stop(new RegistrationCallback() {
                @Override
                public void onSuccess() {
                    registered = false;
                    CLog.i("BtScanRegistrar", "stop: unregistered " + scanner.scanType);
                }

                @Override
                public void onFailure(Exception exp) {
                    CLog.w("BtScanRegistrar", "stop: failed to unregister " + (exp != null ? exp.getMessage() : ""));
                    // After a failed stop the state becomes unknown. The next unregister then
                    // retries the stop, and the next register starts the scan again.
                    registered = null;
                }
            });
        }
    }

    BtScanCallback getCallback() {
        return callback;
    }

    abstract BtScanType getScanType();

    @Override
    public String toString() {
        return "BtScanRegistrar{" + getScanType() + "}";
    }
}
