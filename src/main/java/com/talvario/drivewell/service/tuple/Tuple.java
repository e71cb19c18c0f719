package com.talvario.drivewell.service.tuple;

import com.talvario.drivewell.service.Clock;

/**
 * Base of the service's telemetry records: ts is when the record was made (epoch ms, server
 * corrected), or the time given by the subclass.
 */
public abstract class Tuple {
    public final long ts;

    protected Tuple() {
        this(Clock.now());
    }

    protected Tuple(long ts) {
        this.ts = ts;
    }
}
