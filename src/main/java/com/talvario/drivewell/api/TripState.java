package com.talvario.drivewell.api;

/**
 * Where a trip is on its way from the phone to its results. COMPLETE is stored as 0.
 */
public enum TripState {
    COMPLETE,
    WAITING_FOR_RESULTS,
    WAITING_FOR_UPLOAD,
    RECORDING;

    public static int getCode(TripState state) {
        switch (state) {
            case WAITING_FOR_RESULTS:
                return 1;
            case WAITING_FOR_UPLOAD:
                return 2;
            case RECORDING:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Unknown codes give null.
     */
    public static TripState getDriveState(int code) {
        for (TripState state : values()) {
            if (getCode(state) == code) {
                return state;
            }
        }
        return null;
    }
}
