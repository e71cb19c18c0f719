/*
 * Callback told when a tick sync ends and whether to reschedule; its random id, 0 to 255, tags
 * that run's log lines.
 */
package com.talvario.drivewell.service.ticks;

import com.talvario.drivewell.api.CmtService;

public abstract class TickUploadCallback {

    public final int id;

    public TickUploadCallback() {
        id = CmtService.getRandom().nextInt(256);
    }

    @Override
    public String toString() {
        return "TickUploadCallback{id=" + id + "}";
    }

    public abstract void finished(boolean needsReschedule);
}
