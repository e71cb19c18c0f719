package com.talvario.drivewell.service.types;

import java.util.List;

/**
 * The app server's answer to a tag connection: writes to make on the tag, a new session key, a
 * firmware image to install, the log chunks it still misses, the LPWAN device type (0 none), and the
 * log offset it has received up to (null when it does not say).
 */
public class TagConnectionResponse {

    /** A stretch of the tag's trip log that the server has not received. */
    public static class LogChunkDesc {
        public long startOffset;
        public int length;
    }

    /** A firmware image with its version, CRC and AES-CMAC (Base64 in JSON). */
    public static class Firmware {
        public com.talvario.drivewell.api.Version version;
        public String image;
        public String crc;
        public String cmac;
    }

    public List<TagInstruction> instructions;
    public String sessionKey;
    public String sessionKeyHash;
    public Firmware firmware;
    public List<LogChunkDesc> missingLogChunks;
    public int lpwanDeviceType;
    public Long nextByteIndex;
}
