package com.talvario.drivewell.common;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MathUtilTest {
    @Test
    public void populationStandardDeviation() {
        double[] values = {2, 4, 4, 4, 5, 5, 7, 9};
        assertEquals(2.0, MathUtil.calculateStddev(values, values.length), 1e-9);
    }
}
