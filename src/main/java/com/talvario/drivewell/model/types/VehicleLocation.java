package com.talvario.drivewell.model.types;

/**
 * Where a vehicle's tag was last seen, and whether it is connected to a phone now. location is
 * null when the tag was never located.
 */
public class VehicleLocation {
    public static class Location {
        public double lat;
        public double lon;
        /**
         * ms since the epoch
         */
        public long epoch;

        @Override
        public String toString() {
            return "Location{" + lat + ", " + lon + ", epoch=" + epoch + "}";
        }
    }

    public String tagMacAddress;
    public boolean connected;
    public Location location;

    @Override
    public String toString() {
        return "VehicleLocation{tagMacAddress='" + tagMacAddress + "', connected=" + connected
                + ", location=" + location + "}";
    }
}
