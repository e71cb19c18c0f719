package com.talvario.drivewell.service.tag;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.HexDump;
import com.talvario.drivewell.service.types.LogChunk;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/**
 * Linear state machine implementing the tag log transfer protocol.
 */
@TargetApi(18)
public class TagLogTransfer {

    private BluetoothGattCharacteristic streamCharacteristic;
    private BluetoothGattCharacteristic controlCharacteristic;

    // The header datagram of a data transfer is:
    //  short type   = -1 for header, or packet sequence # for data
    //  byte stream
    //  long offset
    //  short chunkSize
    //  short nonce
    //  int   xferremain
    // with v2 tags the header also has:
    //  byte startoflog
    // and the CRC packet of v2 tags carries after the crc:
    //  int  nonce
    //  10 byte aes128cmac

    private String tagMacAddress;
    /**
     * The header's stream byte must equal this.
     */
    private byte streamHandle;

    private int xferRemainTotal;

    private long xferOffset;
    private int chunkSize;
    private int version;
    private boolean startOfLog;


    private Random random;
    /**
     * A fresh 16-bit value per transfer. A header carrying any other value is rejected.
     */
    private short nonce;

    private boolean transferActive;
    /**
     * -1 means waiting for the header. Otherwise it holds the sequence number of the next packet.
     */
    private short expectedSeq;
    private ByteArrayOutputStream dataBuffer;
    private int bytesReceived;

    private boolean crcOk;
    private LogChunk chunk;

    private final TagSynchronousAccess access;
    private OtaFuCrc checksum;

    /**
     * Create the controller for handling log streaming from a tag.
     * @param access object used to write to the tag
     */
    public TagLogTransfer(TagSynchronousAccess access) {
        this.access = access;
        checksum = new OtaFuCrc();
        random = new Random();
    }

    /**
     * Prepare this object to work with the given peripheral.
     * @return true if the attach was successful
     */
    public synchronized boolean attach(BluetoothGatt gatt) {
        // Every lookup must succeed. transferActive is cleared so packets arriving before
        // startTransfer are ignored.
        if (gatt == null) {
            CLog.e("TagLogXfer", "Gatt instance was null");
            return false;
        }
        BluetoothGattService service = gatt.getService(UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95"));
        if (service == null) {
            CLog.e("TagLogXfer", "Can't find tag service");
            return false;
        }
        streamCharacteristic = service.getCharacteristic(UUID.fromString("8AC32D3F-5CB9-4D44-BEC2-EE689169F626"));
        if (streamCharacteristic == null) {
            CLog.e("TagLogXfer", "Can't find tag stream characteristic");
            return false;
        }
        gatt.setCharacteristicNotification(streamCharacteristic, true);
        controlCharacteristic = service.getCharacteristic(UUID.fromString("EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C"));
        if (controlCharacteristic == null) {
            CLog.e("TagLogXfer", "Can't find tag stream control characteristic");
            return false;
        }
        BluetoothDevice peerDevice = gatt.getDevice();
        if (peerDevice != null) {
            tagMacAddress = peerDevice.getAddress().toLowerCase(Locale.US);
        } else {
            CLog.e("TagLogXfer", "Unable to get address of peer");
            return false;
        }
        this.transferActive = false;
        return true;
    }

    /**
     * Call to start transfering log data from the tag.
     * Expected arguments:
     * @param streamId    stream handle to read
     * @param offset      offset of log to start reading
     * @param length      length of log to read, or 0 to read to end
     * @param keepData    true if data is to be kept on tag (ie, no logs pruned)
     * @return true if successful
     */
    public synchronized boolean startTransfer(byte streamId, long offset, int length, boolean keepData) {
        CLog.i("TagLogXfer", "Starting transfer on handle "+streamId+" offset "+offset
                                +" length "+length+" keep "+keepData);
        this.transferActive = false;
        this.crcOk = false;
        dataBuffer = new ByteArrayOutputStream();

        streamHandle = streamId;

        // A length of 0 becomes 4096. The length is sent as a 16-bit field.
        if (length == 0) {
            length = 1024 * 4;
        }

        nonce = (short) random.nextInt();

        // 18 bytes = 1 command + 1 stream + 8 offset + 2 length + 2 nonce + 4 connection nonce.
        // keepData adds one flag byte. array() sends the whole buffer, so unused trailing bytes go
        // out as zeros.
        ByteBuffer msg = ByteBuffer.allocate(keepData ? 19 : 18);
        msg.order(ByteOrder.LITTLE_ENDIAN);
        msg.put((byte) 1); // read log command
        msg.put(streamHandle);
        msg.putLong(offset);
        msg.putShort((short) length);
        msg.putShort(nonce);
        if (!access.isTagAuthorized()) {
            msg.putInt(0); // connection nonce
        }
        if (keepData) {
            msg.put((byte) 1);
        }
        access.write(controlCharacteristic, msg.array(), TagSynchronousAccess.WriteMode.Authenticated);
        this.transferActive = true;
        this.expectedSeq = -1;
        // The CRC restarts for each chunk and includes the header packet.
        checksum.reset();
        chunk = null;
        return true;
    }

    public synchronized BluetoothGattCharacteristic getStreamCharacteristic() {
        return streamCharacteristic;
    }

    public synchronized short getExpectedSeq() {
        return expectedSeq;
    }

    public synchronized boolean isCrcOk() {
        return crcOk;
    }

    public synchronized LogChunk getChunk() {
        return chunk;
    }

    /**
     * Returns true if an entire chunk has been read at this point.
     */
    public synchronized boolean handlePacket(BluetoothGattCharacteristic characteristic, byte[] data) {

        // This is an identity check against the characteristic found in attach.
        if (characteristic != streamCharacteristic) {
            return false;
        }

        if (!transferActive) {
            return false;
        }

        ByteBuffer param = ByteBuffer.wrap(data);
        param.order(ByteOrder.LITTLE_ENDIAN);
        if (data.length < 2) {
            String msg = "Datagram packet too short: " + data.length;
            CLog.w("TagLogXfer", msg);
            return false;
        }
        short seq = param.getShort();
        if (expectedSeq == -1) {
            if (seq != -1) {
                String msg = "Expecting header, got some other packet.";
                CLog.w("TagLogXfer", msg);
                return false;
            }
            // Got our header - parse out the parms.
            if (data.length < (2+17)) {
                String msg = "Expecting header, wrong length packet: " + data.length;
                CLog.w("TagLogXfer", msg);
                return false;
            }
            byte streamId = param.get();
            xferOffset = param.getLong();
            // The chunk size in the header, not the requested length, bounds the data.
            chunkSize = param.getShort(); // telling us the true chunk size
            short headerNonce = param.getShort();
            xferRemainTotal = param.getInt();
            startOfLog = false;
            version = 1;
            if (data.length == (2+18)) {
                byte soltmp = param.get();
                startOfLog = soltmp != 0;
                version=2;
            }
            if (streamId != streamHandle) {
                CLog.w("TagLogXfer", "Expecting header for stream "+streamHandle+" got "+streamId);
                return false;
            }
            if (headerNonce != this.nonce) {
                CLog.w("TagLogXfer", "Expecting header for nonce "+this.nonce+" got "+headerNonce);
                return false;
            }
            checksum.update(data);
            bytesReceived = 0;
        } else {
            if (seq != expectedSeq) {
                CLog.w("TagLogXfer", "Unexpected sequence: expected "+expectedSeq+" got "+seq);
                return false;
            }
            // Once chunkSize payload bytes have arrived, the next in-sequence packet is the CRC.
            // Bytes 2–5 are compared with the first 4 computed bytes. A 20-byte CRC packet also
            // carries a 4-byte nonce and a 10-byte CMAC.
            if (bytesReceived >= chunkSize) {
                // then this is the CRC packet
                if (data.length < 6) {
                    CLog.w("TagLogXfer", "Expecting CRC packet got wrong size "+data.length);
                    return false;
                }
                byte[] computedCRC = checksum.getResult();
                crcOk = true;
                for (int i = 0; i < 4; i++) {
                    if (computedCRC[i] != data[i+2]) {
                        crcOk = false;
                    }
                }

                // Only perform the CRC check here - the chunk records whether it passed.
                if (!crcOk) {
                    CLog.w("TagLogXfer", "Incorrect CRC " + HexDump.formatBytes(data)
                                    + " computed cksum " + HexDump.formatBytes(computedCRC));
                }
                // The chunk is built even when the CRC fails. crcOk records the outcome.
                chunk=new LogChunk();
                chunk.setData(dataBuffer.toByteArray());
                chunk.xferOffset=xferOffset;
                chunk.xferRemainTotal=xferRemainTotal;
                chunk.streamType=streamHandle;
                chunk.xferNonce=nonce;
                chunk.startOfLog=startOfLog;
                chunk.version = version;
                chunk.tagMacAddress = tagMacAddress;
                chunk.crc = param.getInt();
                chunk.crcOk = crcOk;
                if (data.length == (2+18))
                {
                    chunk.connectionNonce = param.getInt();
                    byte[] aesCmac = new byte[10];
                    param.get(aesCmac, 0, 10);
                    chunk.setAesCmac(aesCmac);
                }
                // Later packets are ignored until the next startTransfer.
                transferActive=false;
                if (chunkSize!=1024)
                {
                    CLog.i("TagLogXfer", "end of xfer "+chunkSize);
                }
                return true;
            }
            // then this is a datagram packet - confirm the length
            int dataRemaining = data.length;
            // Trims payload beyond chunkSize. Example: chunkSize 1024, 1000 received, a 40-byte
            // packet gives dataRemaining 26, so 24 bytes are kept.
            if (bytesReceived+data.length-2 > chunkSize) {
                dataRemaining = chunkSize - bytesReceived + 2;
            }
            dataBuffer.write(data, 2, dataRemaining-2);
            bytesReceived += (dataRemaining-2);
            // The checksum covers the seq bytes plus the kept payload.
            checksum.update(data, dataRemaining);
        }
        // The header moves expectedSeq from -1 to 0, so the first data packet must carry 0.
        expectedSeq++;
        return false;
    }
}
