package com.talvario.drivewell.model.types;

import java.util.Map;

/**
 * The marketing materials by key; a key may carry a locale suffix such as "TERMS_TRIAL.en_US".
 */
public class MarketingMaterials extends AppServerResponse {
    public Map<String, MarketingMaterial> materials;

    @Override
    public String toString() {
        return "MarketingMaterials{materials=" + (materials == null ? null : materials.keySet()) + "} " + super.toString();
    }
}
