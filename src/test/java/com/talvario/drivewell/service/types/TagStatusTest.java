package com.talvario.drivewell.service.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talvario.drivewell.api.Version;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TagStatusTest {
    private static LogChunk statusChunk(int startOfLastTrip) {
        ByteBuffer b = ByteBuffer.allocate(72).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{(byte) 0xC0, 0x01, 0x02, 0x03, 0x04, (byte) 0xFE});
        b.putShort((short) 2).putShort((short) 1).putShort((short) 0).putShort((short) 9);
        b.putShort((short) 1).putShort((short) 4).putShort((short) 7).putShort((short) 9);
        b.putInt(31).putInt(12).putInt(startOfLastTrip);
        LogChunk chunk = new LogChunk();
        chunk.setData(b.array());
        chunk.connectionNonce = 0x5151;
        return chunk;
    }

    private static TagStatus connected(int startOfLastTrip) {
        LogChunk chunk = statusChunk(startOfLastTrip);
        TagStatus status = new TagStatus(TagStatus.parseMac(chunk.getData()));
        status.updateStats(chunk, 1000, 20, 30, 40);
        return status;
    }

    @Test
    public void statusBlockGivesMacVersionsCountsAndNonce() {
        TagStatus status = connected(4096);
        assertEquals("c0:01:02:03:04:fe", status.tagMacAddress);
        assertEquals(2, status.getHardwareVersion().major);
        assertEquals(4, status.getCurrentFirmwareVersion().minor);
        assertEquals(31, status.getCountConnections());
        assertEquals(12, status.getTripCount());
        assertEquals(4096, status.getStartOfLastTrip());
        assertEquals(0x5151, status.connectionNonce);
    }

    @Test
    public void logIsPulledFromTheServersOffsetElseFromTheLastTrip() {
        TagStatus fresh = connected(4096);
        assertEquals(4096, fresh.nextByteIndex);
        assertEquals(-1, connected(-1).getStartOfLastTrip());

        TagConnectionResponse response = new TagConnectionResponse();
        response.nextByteIndex = 9000L;
        TagStatus known = new TagStatus("C0:01:02:03:04:FE");
        known.setServerResponse(response);
        known.updateStats(statusChunk(4096), 1000, 20, 30, 40);
        assertEquals(9000, known.nextByteIndex);
        known.setServerResponse(null);
        assertEquals(9000, known.nextByteIndex);
    }

    @Test
    public void firmwareIsReadyOnlyForAnotherVersion() {
        TagStatus status = connected(0);
        assertFalse(status.firmwareUpdateReady());
        TagConnectionResponse response = new TagConnectionResponse();
        response.firmware = new TagConnectionResponse.Firmware();
        response.firmware.image = "AAEC";
        response.firmware.version = new Version((short) 1, (short) 4, (short) 7, (short) 9);
        status.setServerResponse(response);
        assertFalse(status.firmwareUpdateReady());
        response.firmware.version = new Version((short) 1, (short) 5, (short) 0, (short) 9);
        assertTrue(status.firmwareUpdateReady());
        assertEquals(3, status.getFirmwareImage().length);
    }

    @Test
    public void serverAnswerSuppliesKeyChunksAndLpwanType() {
        TagStatus status = connected(0);
        assertNull(status.getSessionKey());
        assertNull(status.getMissingLogChunks());
        TagConnectionResponse response = new TagConnectionResponse();
        response.sessionKey = "AAECAwQFBgc=";
        response.missingLogChunks = new ArrayList<>();
        response.missingLogChunks.add(new TagConnectionResponse.LogChunkDesc());
        response.lpwanDeviceType = 3;
        status.setServerResponse(response);
        assertEquals("00010203", status.getSessionKey().hash_b64);
        assertEquals(1, status.getMissingLogChunks().size());
        assertEquals(3, status.getLpwanDeviceType());
    }

    @Test
    public void onlyAFailedAttemptIsSentOnAbort() {
        TagConnectionAttemptResult attempt = new TagConnectionAttemptResult("C0:01:02:03:04:FE", 1L);
        attempt.setSuccess(false);
        assertTrue(attempt.shouldSendOnAbort());
        attempt.setSuccess(true);
        assertFalse(attempt.shouldSendOnAbort());
    }
}
