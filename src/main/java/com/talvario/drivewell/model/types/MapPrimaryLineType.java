package com.talvario.drivewell.model.types;

/**
 * How a stretch of a scored route is drawn. The codes share one space with MapSecondaryLineType:
 * a waypoint's display codes may hold one of each.
 */
public enum MapPrimaryLineType {
    NORMAL(0),
    ESTIMATED(1),
    SPEEDING_LOW(2),
    SPEEDING_MEDIUM(3),
    SPEEDING_HIGH(4);

    private final int mCode;

    MapPrimaryLineType(int code) {
        mCode = code;
    }

    /**
     * Codes that are not a primary line type give null.
     */
    public static MapPrimaryLineType fromCode(int code) {
        for (MapPrimaryLineType type : values()) {
            if (type.mCode == code) {
                return type;
            }
        }
        return null;
    }
}
