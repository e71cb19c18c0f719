package com.talvario.drivewell.model.types;

/**
 * The rewards balance left after a claim.
 */
public class ClaimRewardResponse extends AppServerResponse {
    public Number balance;

    @Override
    public String toString() {
        return "ClaimRewardResponse{balance=" + balance + "} " + super.toString();
    }
}
