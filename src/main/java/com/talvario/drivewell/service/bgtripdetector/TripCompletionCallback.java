/*
 * Abstract callback whose onFinished subclasses implement; its constructor draws randomTag from
 * CmtService's shared random generator.
 */
package com.talvario.drivewell.service.bgtripdetector;

import com.talvario.drivewell.api.CmtService;

public abstract class TripCompletionCallback {
    // random value in 0..255 identifying this callback
    public final int randomTag;
    public TripCompletionCallback() {
        randomTag = CmtService.getRandom().nextInt(256);
    }
    public abstract void onFinished();
}
