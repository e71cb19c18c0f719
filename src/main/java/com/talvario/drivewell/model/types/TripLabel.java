package com.talvario.drivewell.model.types;

/**
 * The user's label for a trip: how they travelled and whether it was a business trip. Null
 * fields are not set.
 */
public class TripLabel {
    public String driveId;
    public UserTransportationMode userTransportationMode;
    public Boolean business;
    public String businessNote;

    public TripLabel(String driveId, UserTransportationMode userTransportationMode, Boolean business, String businessNote) {
        this.driveId = driveId;
        this.userTransportationMode = userTransportationMode;
        this.business = business;
        this.businessNote = businessNote;
    }

    @Override
    public String toString() {
        return "TripLabel{driveId='" + driveId + "', mode=" + userTransportationMode
                + ", business=" + business + ", businessNote='" + businessNote + "'}";
    }
}
