package com.talvario.drivewell.model.types;

import com.talvario.drivewell.datamodel.types.Vehicle;

import java.util.List;

/**
 * The user's vehicles.
 */
public class Vehicles extends AppServerResponse {
    public List<Vehicle> vehicles;

    public Vehicles(List<Vehicle> vehicles) {
        this.vehicles = vehicles;
    }

    @Override
    public String toString() {
        return "Vehicles{vehicles=" + vehicles + "} " + super.toString();
    }
}
