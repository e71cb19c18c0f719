package com.talvario.drivewell.api;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The trip tables store these codes and read them back.
 */
public class StoredCodesTest {
    @Test
    public void tripStatesReadBackAndCompleteIsZero() {
        assertEquals(0, TripState.getCode(TripState.COMPLETE));
        for (TripState state : TripState.values()) {
            assertEquals(state, TripState.getDriveState(TripState.getCode(state)));
        }
    }

    @Test
    public void startStopMethodsReadBackAndManualIsOne() {
        assertEquals(1, DriveStartStopMethod.getDriveStartStopMethodCode(DriveStartStopMethod.MANUAL));
        for (DriveStartStopMethod method : DriveStartStopMethod.values()) {
            assertEquals(method, DriveStartStopMethod.getDriveStartStopMethod(
                    DriveStartStopMethod.getDriveStartStopMethodCode(method)));
        }
    }
}
