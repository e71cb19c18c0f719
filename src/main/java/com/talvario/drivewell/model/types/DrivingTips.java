package com.talvario.drivewell.model.types;

import java.util.List;

public class DrivingTips extends AppServerResponse {
    public List<DrivingTip> tips;

    public DrivingTips(List<DrivingTip> tips) {
        this.tips = tips;
    }

    /**
     * 0 when the server sent no tips.
     */
    public int size() {
        return tips == null ? 0 : tips.size();
    }

    @Override
    public String toString() {
        return "DrivingTips{tips=" + tips + "} " + super.toString();
    }
}
