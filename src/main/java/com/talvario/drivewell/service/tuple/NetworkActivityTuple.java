package com.talvario.drivewell.service.tuple;

import android.net.TrafficStats;
import android.os.Process;

/**
 * The network traffic of this app (bytes received and sent) since the previous tuple, or since
 * the process started for the first one.
 */
public class NetworkActivityTuple extends Tuple {
    private static long sLastRx = 0;
    private static long sLastTx = 0;

    final long rxBytes;
    final long txBytes;

    private NetworkActivityTuple(long rxBytes, long txBytes) {
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
    }

    /**
     * Null when the device keeps no traffic counts for the app.
     */
    public static synchronized NetworkActivityTuple getTuple() {
        int uid = Process.myUid();
        long rx = TrafficStats.getUidRxBytes(uid);
        long tx = TrafficStats.getUidTxBytes(uid);
        if (rx == TrafficStats.UNSUPPORTED || tx == TrafficStats.UNSUPPORTED) {
            return null;
        }
        // Counters restart from 0 when the device reboots; a drop starts the deltas again.
        NetworkActivityTuple tuple = new NetworkActivityTuple(rx >= sLastRx ? rx - sLastRx : rx,
                tx >= sLastTx ? tx - sLastTx : tx);
        sLastRx = rx;
        sLastTx = tx;
        return tuple;
    }

    @Override
    public String toString() {
        return "NetworkActivityTuple [rxBytes=" + rxBytes + ", txBytes=" + txBytes + ", ts=" + ts + "]";
    }
}
