package com.talvario.drivewell.model.types;

/**
 * What is drawn over a stretch of a scored route besides its primary line.
 */
public enum MapSecondaryLineType {
    NONE(-1),
    DISTRACTED(5);

    private final int mCode;

    MapSecondaryLineType(int code) {
        mCode = code;
    }

    /**
     * Codes that are not a secondary line type give null.
     */
    public static MapSecondaryLineType fromCode(int code) {
        for (MapSecondaryLineType type : values()) {
            if (type.mCode == code && type != NONE) {
                return type;
            }
        }
        return null;
    }
}
