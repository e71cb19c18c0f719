package com.talvario.drivewell.service.tuple;

/**
 * One scan of a tag: its MAC, the connection delay chosen for it (ms; 0 none, negative never) and
 * the signal strength.
 */
public class TagScanTuple extends Tuple {
    final String mac;
    final long delayMs;
    final int rssi;

    public TagScanTuple(String mac, long delayMs, int rssi) {
        this.mac = mac;
        this.delayMs = delayMs;
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return "TagScanTuple [mac=" + mac + ", delayMs=" + delayMs + ", rssi=" + rssi + ", ts=" + ts + "]";
    }
}
