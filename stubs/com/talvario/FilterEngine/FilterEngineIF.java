// Stand-in for the maker's native filter engine (com.talvario.FilterEngine, a JNI library that can't
// be had): the interface the service talks to, with only the members the service calls.
package com.talvario.FilterEngine;

public interface FilterEngineIF {
    void initialize(String filDir, String etcDir, int maxFileSeconds, boolean releaseMode);

    void configure(boolean enabled, boolean magnetometerEnabled, boolean pressureEnabled,
                   boolean imuLoggingEnabled, boolean rawRecordModeEnabled, String configTag,
                   int configId, boolean impactDetectionEnabled, float gpsSpeedThreshold,
                   int gpsSpeedWindowSeconds, float netAccelImpactThreshold,
                   int netAccelImpactWindowSeconds, float gpsAccelImpactThreshold,
                   int gpsAccelImpactWindowSeconds, float gpsSpeedStoppedThreshold,
                   float netAccelStoppedThreshold, int stoppedSecondsThreshold,
                   float ewmaAccelAlpha, float ewmaAccelResetThreshold);

    void setListeners(DuplicateListener duplicateListener, EngineEventListener eventListener);

    void setRate(int rate);

    /** Closes the current tick file; its name, or null when none was open. */
    String closeFile();

    void pushJSON(String key, String json);

    void pushJSONListEntry(String list, String json);

    int pushRawTagStatus(byte[] statusBlock);

    void pushRawTagPacket(byte[] packet, String tagMacAddress);

    void flagTagSeriesBreak();

    void tagDisconnected();

    void pushServerTimestamp(long timestamp);

    /** The engine's clock, epoch milliseconds. */
    long getClock();

    String retrieveTicksHistory();

    String updateTicksHistory();
}
