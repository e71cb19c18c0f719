package com.talvario.drivewell.model.types;

import com.talvario.drivewell.api.TripSummary;

import java.util.List;

/**
 * Bus event: the trips of the local database, newest first, for all tags or for tagMacAddress.
 */
public class TripList {
    public final List<ProcessedTripSummary> trips;
    public final String tagMacAddress;

    /**
     * Every element of trips must be a ProcessedTripSummary.
     */
    @SuppressWarnings("unchecked")
    public TripList(List<TripSummary> trips, String tagMacAddress) {
        this.trips = (List<ProcessedTripSummary>) (List<?>) trips;
        this.tagMacAddress = tagMacAddress;
    }

    @Override
    public String toString() {
        return "TripList{trips=" + trips.size() + ", tagMacAddress='" + tagMacAddress + "'}";
    }
}
