package com.talvario.drivewell.model.types;

/**
 * How the user travelled on a trip. The codes are stored in the trip database (classification
 * label and drive label mode), so they never change.
 */
public enum UserTransportationMode {
    DRIVER(0),
    PASSENGER(1),
    BUS(2),
    TRAIN(3),
    BICYCLE(4),
    OTHER(5);

    private final int mCode;

    UserTransportationMode(int code) {
        mCode = code;
    }

    public static int getUserTransportationModeCode(UserTransportationMode mode) {
        return mode.mCode;
    }

    /**
     * Unknown codes give null.
     */
    public static UserTransportationMode getUserTransportationMode(int code) {
        for (UserTransportationMode mode : values()) {
            if (mode.mCode == code) {
                return mode;
            }
        }
        return null;
    }
}
