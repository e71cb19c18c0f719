package com.talvario.drivewell.model.types;

/**
 * Links a tag to a vehicle; a null tagMacAddress unlinks the vehicle's tag.
 */
public class SetVehicleTagRequest {
    public long vehicleId;
    public String tagMacAddress;

    public SetVehicleTagRequest(long vehicleId, String tagMacAddress) {
        this.vehicleId = vehicleId;
        this.tagMacAddress = tagMacAddress;
    }
}
