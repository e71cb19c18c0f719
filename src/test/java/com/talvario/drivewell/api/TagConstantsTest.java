package com.talvario.drivewell.api;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * TagController reads the company id from the advertisement it scans for.
 */
public class TagConstantsTest {
    private static byte[] scanRecord(byte[] uuid) {
        byte[] data = TagConstants.getManufactureData(uuid);
        byte[] record = new byte[3 + 4 + data.length + 5];
        // flags, then the manufacturer data of company 0x004C, then major/minor/tx power
        record[0] = 2; record[1] = 0x01; record[2] = 0x06;
        record[3] = (byte) (3 + data.length + 5); record[4] = (byte) 0xFF; record[5] = 0x4C; record[6] = 0x00;
        System.arraycopy(data, 0, record, 7, data.length);
        return record;
    }

    @Test
    public void companyIdComesBackFromTheCompanyUuid() {
        assertEquals((short) 0x1234, TagConstants.getCompanyId(scanRecord(TagConstants.getCompanyUuid((short) 0x1234))));
    }

    @Test
    public void genericAndForeignUuidsHaveNoCompany() {
        assertEquals(0, TagConstants.getCompanyId(scanRecord(TagConstants.DRIVEWELL_GENERIC_UUID)));
        assertEquals(0, TagConstants.getCompanyId(scanRecord(TagConstants.SVR_UUID)));
    }
}
