package com.talvario.drivewell.service.clog;

/**
 * Told when a device-log upload ends, and whether logs are left to upload later.
 */
public abstract class ClogUploadCallback {
    public abstract void finished(boolean needsReschedule);
}
