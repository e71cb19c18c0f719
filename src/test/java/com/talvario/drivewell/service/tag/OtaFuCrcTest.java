package com.talvario.drivewell.service.tag;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;

public class OtaFuCrcTest {
    /** The standard CRC-32 check value, 0xCBF43926, low byte first as the tag sends it. */
    @Test
    public void checkValueOfStandardCrc32() {
        OtaFuCrc crc = new OtaFuCrc();
        crc.update("123456789".getBytes(StandardCharsets.US_ASCII));
        assertArrayEquals(new byte[]{0x26, 0x39, (byte) 0xF4, (byte) 0xCB}, crc.getResult());

        // a reset starts over; a length limit takes only the first bytes
        crc.reset();
        crc.update("123456789xyz".getBytes(StandardCharsets.US_ASCII), 9);
        assertArrayEquals(new byte[]{0x26, 0x39, (byte) 0xF4, (byte) 0xCB}, crc.getResult());
    }
}
