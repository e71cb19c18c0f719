package com.talvario.drivewell.service;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class ClockTest {
    @After
    public void tearDown() {
        Clock.setTimeFromServer(System.currentTimeMillis());
    }

    @Test
    public void serverTimeShiftsNowByTheServerOffset() {
        Clock.setTimeFromServer(System.currentTimeMillis() + 3600_000L);
        long drift = Clock.now() - System.currentTimeMillis() - 3600_000L;
        assertTrue("drift " + drift, Math.abs(drift) < 1000);
    }
}
