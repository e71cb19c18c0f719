package com.talvario.drivewell.service.types;

import android.util.Base64;

/**
 * One chunk of a tag log transfer: the bytes and where they sit in the tag's stream, with the
 * transfer's CRC result. The bytes and the AES-CMAC are kept Base64 encoded, as they go out in JSON.
 */
public class LogChunk {
    private String data;
    private transient byte[] bytes;
    private String aesCmac;
    public long xferOffset;
    public int xferRemainTotal;
    public byte streamType;
    public short xferNonce;
    public boolean startOfLog;
    public int version;
    public String tagMacAddress;
    public int crc;
    public boolean crcOk;
    public int connectionNonce;

    public byte[] getData() {
        if (bytes == null) {
            bytes = data == null ? new byte[0] : Base64.decode(data, Base64.NO_WRAP);
        }
        return bytes;
    }

    public void setData(byte[] bytes) {
        this.bytes = bytes;
        data = Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public void setAesCmac(byte[] bytes) {
        aesCmac = Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
