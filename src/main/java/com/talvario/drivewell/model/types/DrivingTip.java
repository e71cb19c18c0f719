package com.talvario.drivewell.model.types;

/**
 * A driving tip. type names the DrivingTipType; a missing or unknown one reads as GENERAL.
 */
public class DrivingTip {
    public enum DrivingTipType {
        GENERAL,
        ACCELERATION,
        BRAKING,
        CORNERING,
        SPEEDING,
        DISTRACTION
    }

    public String body;
    public String id;
    public String type;

    public DrivingTip(String body, String id) {
        this.body = body;
        this.id = id;
    }

    public DrivingTipType getTipType() {
        if (type != null) {
            for (DrivingTipType t : DrivingTipType.values()) {
                if (t.name().equalsIgnoreCase(type)) {
                    return t;
                }
            }
        }
        return DrivingTipType.GENERAL;
    }

    @Override
    public String toString() {
        return "DrivingTip{id='" + id + "', type='" + type + "', body='" + body + "'}";
    }
}
