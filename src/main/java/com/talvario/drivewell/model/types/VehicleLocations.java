package com.talvario.drivewell.model.types;

import java.util.List;

/**
 * The last known places of the user's vehicle tags.
 */
public class VehicleLocations extends AppServerResponse {
    public List<VehicleLocation> tags;

    @Override
    public String toString() {
        return "VehicleLocations{tags=" + tags + "} " + super.toString();
    }
}
