/*
 * Records one phone call-state change as a Tuple, exposed only through toString alongside the
 * inherited timestamp.
 */
package com.talvario.drivewell.service.tuple;

public class TelephoneTuple extends Tuple {

    private final TelephoneEvent callState;

    public enum TelephoneEvent {
        CALL_STATE_RINGING, CALL_STATE_OFFHOOK, CALL_STATE_IDLE
    }

    public TelephoneTuple(TelephoneEvent callState) {
        this.callState = callState;
    }

    @Override
    public String toString() {
        return "TelephoneTuple [callState=" + callState + ", ts=" + ts + "]";
    }

}
