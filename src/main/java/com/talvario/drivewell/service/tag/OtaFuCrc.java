/*
 * Computes a 32-bit CRC over byte streams, keeping the register as two 16-bit halves held in
 * longs. Each input byte is bit-reversed, XORed into the top of the register, and shifted through
 * eight MSB-first steps. getResult then bit-reverses the whole register, inverts it, and returns
 * it little-endian. All update calls must come before the first getResult; after that, updates are
 * refused until reset.
 */
package com.talvario.drivewell.service.tag;

import com.talvario.drivewell.service.CLog;

public class OtaFuCrc {
    private final static String TAG = "OTAFUCRC";

    private long crcHi, crcLo;
    private boolean finalized;

    public OtaFuCrc() {
        reset();
    }

    public void reset() {
        // The register starts as all ones across both halves, 0xffffffff as a whole.
        crcHi = crcLo = 0xffff;
        finalized = false;
    }

    public byte[] getResult() {
        if (!finalized)
            finish();
        // Bytes come out least significant first, so a final register of 0x12345678 gives 78 56 34
        // 12.
        return new byte[] {
            (byte)(crcLo & 0xff),
            (byte)(crcLo >>> 8),
            (byte)(crcHi & 0xff),
            (byte)(crcHi >>> 8)
        };
    }

    public boolean update(byte[] message) {
        // Processes the whole array, so a null message throws NullPointerException.
        return update(message, message.length);
    }
    
    public boolean update(byte[] message, int len) {
        long rb;
        long xb;

        if (finalized) {
            CLog.e(TAG, "Can't update CRC after pulling the result - it has been finalized.");
            return false;
        }

        // len must not exceed message.length, or the loop throws ArrayIndexOutOfBoundsException; a
        // len of zero leaves the register unchanged.
        for (int x = 0; x < len; x++) {
            rb = reverseByte(message[x]);

            // Shifting the reversed byte left 24 places puts it in the top 8 bits of the register,
            // so rb & 0xFFFF is zero and only the high byte of crcHi changes.
            rb = rb << 24;
            crcLo = crcLo ^ (rb & 0xFFFF);
            crcHi = crcHi ^ (rb >>> 16);
            crcLo &= 0xFFFF;
            crcHi &= 0xFFFF;

            // bit by bit processing of each byte
            for (int i = 8; i > 0; i--) {
                // The top bit of the 32-bit register decides whether the polynomial halves are
                // XORed in after the shift.
                xb = (crcHi >>> 15) & 0x01;

                if (xb == 1) {
                    crcLo <<= 1;
                    crcHi <<= 1;
                    // Moves bit 15 of crcLo, pushed to bit 16 by the shift, into bit 0 of crcHi
                    // before the mask drops it from crcLo.
                    crcHi |= (crcLo >>> 16) & 0x01;
                    crcLo &= 0xFFFF;
                    crcHi &= 0xFFFF;
                    crcLo ^= 0x1DB7;
                    crcHi ^= 0x04C1;
                } else {
                    crcLo <<= 1;
                    crcHi <<= 1;
                    crcHi |= (crcLo >>> 16) & 0x01;
                    crcLo &= 0xFFFF;
                    crcHi &= 0xFFFF;
                }
            }
        }
        return true;
    }

    // Finish the CRC calculation: reverse the bits of the 32-bit value, then
    // apply the final XOR to each 16-bit half.
    private void finish() {
        long rb;

        // The halves are joined into one value because the reversal moves bits across the halves.
        rb = crcHi; // crcHi is only 16 bits
        rb = rb << 16;
        rb |= crcLo;
        rb = reverseBits32(rb);

        // Inverting each half is the same as XORing the whole register with 0xffffffff.
        crcHi = (rb >>> 16) ^ 0xffff;
        crcLo = (rb & 0xFFFF) ^ 0xffff;

        finalized = true;
    }

    // Reverse the bits in a single 8-bit value
    private long reverseByte(byte message) {
        long rb = 0;
        long tmp = (long) message & 0xFF;
        int i = 0;

        for (i = 0; i < 8; i++) {
            if ((tmp & 1) > 0) {
                rb |= 1 << (7 - i);
            }

            tmp >>>= 1;
        }
        return rb;
    }

    // Reverse the bits of the 32-bit value passed in
    private long reverseBits32(long val2rev) {
        long rb = 0;
        long tmp = val2rev;
        int i = 0;

        for (i = 0; i < 32; i++) {
            if ((tmp & 1) > 0) {
                rb |= 1L << (31 - i);
            }

            tmp >>>= 1;
        }

        return rb;
    }
}
