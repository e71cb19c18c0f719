package com.talvario.drivewell.model.types;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class UserTransportationModeTest {

    @Test
    public void storedCodesMapBackAndUnknownCodesGiveNull() {
        assertEquals(0, UserTransportationMode.getUserTransportationModeCode(UserTransportationMode.DRIVER));
        for (UserTransportationMode mode : UserTransportationMode.values()) {
            assertEquals(mode, UserTransportationMode.getUserTransportationMode(
                    UserTransportationMode.getUserTransportationModeCode(mode)));
        }
        assertNull(UserTransportationMode.getUserTransportationMode(99));
    }
}
