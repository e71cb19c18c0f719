package com.talvario.drivewell.datamodel.sync;

/**
 * Told when a Syncher run has ended; needsReschedule is true when part of it failed.
 */
public interface SyncCallback {
    void finished(boolean needsReschedule);
}
