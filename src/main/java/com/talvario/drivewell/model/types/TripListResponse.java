package com.talvario.drivewell.model.types;

import java.util.Date;
import java.util.List;

/**
 * The drives changed on the server since the sequence number the app sent. sequenceNumber is the
 * one to send next time; policyEffectiveDate, when set, is the start of the user's policy.
 */
public class TripListResponse extends AppServerResponse {
    public List<ProcessedTripSummary> drives;
    public int sequenceNumber;
    public String mode;
    public Date policyEffectiveDate;

    @Override
    public String toString() {
        return "TripListResponse{drives=" + (drives == null ? null : drives.size())
                + ", sequenceNumber=" + sequenceNumber + ", mode='" + mode + "'} " + super.toString();
    }
}
