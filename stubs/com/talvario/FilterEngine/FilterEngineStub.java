// Stand-in for the maker's native filter engine (com.talvario.FilterEngine, a JNI library that can't
// be had): the engine used where the native one can't load. It records nothing: no tick file is
// written, so closeFile has no file to name, and no engine events are raised.
package com.talvario.FilterEngine;

public class FilterEngineStub implements FilterEngineIF {
    private long serverOffsetMs;

    @Override
    public void initialize(String filDir, String etcDir, int maxFileSeconds, boolean releaseMode) {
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
    public String closeFile() {
        return null;
    }

    @Override
    public void pushJSON(String key, String json) {
    }

    @Override
    public void pushJSONListEntry(String list, String json) {
    }

    @Override
    public int pushRawTagStatus(byte[] statusBlock) {
        return 0;
    }

    @Override
    public void pushRawTagPacket(byte[] packet, String tagMacAddress) {
    }

    @Override
    public void flagTagSeriesBreak() {
    }

    @Override
    public void tagDisconnected() {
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
