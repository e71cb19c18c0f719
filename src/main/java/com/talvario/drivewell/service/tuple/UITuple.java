package com.talvario.drivewell.service.tuple;

/**
 * A user-interface event of the service, such as its shutdown.
 */
public class UITuple extends Tuple {

    public enum UIEvent {
        SHUTDOWN
    }

    final UIEvent event;

    public UITuple(UIEvent event) {
        this.event = event;
    }

    @Override
    public String toString() {
        return "UITuple [event=" + event + ", ts=" + ts + "]";
    }
}
