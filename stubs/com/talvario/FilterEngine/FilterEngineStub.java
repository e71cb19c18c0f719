// Stand-in for the maker's native filter engine (com.talvario.FilterEngine, a JNI library that can't
// be had): the engine used where the native one can't load. It detects nothing and raises no
// engine events, but keeps what the service hands it, as the native engine does: each call is one
// line, "KIND<tab>NAME<tab>JSON" (KIND list, json, tag_status, tag_packet or event), in the tick
// file it has open in the folder that initialize gave it. A tick file is named by the time it was
// opened (epoch ms); closeFile closes it, opens the next one and returns the closed file's name.
package com.talvario.FilterEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FilterEngineStub implements FilterEngineIF {
    private long serverOffsetMs;
    private File mDir;
    private File mFile;  // the open tick file; null before initialize
    private long mLastName;

    @Override
    public synchronized void initialize(String filDir, String etcDir, int maxFileSeconds, boolean releaseMode) {
        mDir = new File(filDir);
        open();
    }

    private void open() {
        mLastName = Math.max(System.currentTimeMillis(), mLastName + 1);
        mFile = new File(mDir, Long.toString(mLastName));
        try {
            mFile.createNewFile();
        } catch (IOException e) {
            mFile = null;
        }
    }

    private synchronized void write(String kind, String name, String json) {
        if (mFile == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(mFile, true)) {
            out.write((kind + "\t" + name + "\t" + json.replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // a tick that can't be written is lost, as on a full disk
        }
    }

    @Override
    public void configure(boolean enabled, boolean magnetometerEnabled, boolean pressureEnabled,
                          boolean imuLoggingEnabled, boolean rawRecordModeEnabled, String configTag,
                          int configId, boolean impactDetectionEnabled, float gpsSpeedThreshold,
                          int gpsSpeedWindowSeconds, float netAccelImpactThreshold,
                          int netAccelImpactWindowSeconds, float gpsAccelImpactThreshold,
                          int gpsAccelImpactWindowSeconds, float gpsSpeedStoppedThreshold,
                          float netAccelStoppedThreshold, int stoppedSecondsThreshold,
                          float ewmaAccelAlpha, float ewmaAccelResetThreshold) {
    }

    @Override
    public void setListeners(DuplicateListener duplicateListener, EngineEventListener eventListener) {
    }

    @Override
    public void setRate(int rate) {
    }

    @Override
    public synchronized String closeFile() {
        if (mFile == null) {
            return null;
        }
        String name = mFile.getName();
        open();
        return name;
    }

    @Override
    public void pushJSON(String key, String json) {
        write("json", key, json);
    }

    @Override
    public void pushJSONListEntry(String list, String json) {
        write("list", list, json);
    }

    @Override
    public int pushRawTagStatus(byte[] statusBlock) {
        write("tag_status", "", Arrays.toString(statusBlock));
        return 0;
    }

    @Override
    public void pushRawTagPacket(byte[] packet, String tagMacAddress) {
        write("tag_packet", tagMacAddress, Arrays.toString(packet));
    }

    @Override
    public void flagTagSeriesBreak() {
        write("event", "tag_series_break", "{}");
    }

    @Override
    public void tagDisconnected() {
        write("event", "tag_disconnected", "{}");
    }

    @Override
    public synchronized void pushServerTimestamp(long timestamp) {
        serverOffsetMs = timestamp - System.currentTimeMillis();
    }

    @Override
    public synchronized long getClock() {
        return System.currentTimeMillis() + serverOffsetMs;
    }

    @Override
    public String retrieveTicksHistory() {
        return "";
    }

    @Override
    public String updateTicksHistory() {
        return "";
    }
}
