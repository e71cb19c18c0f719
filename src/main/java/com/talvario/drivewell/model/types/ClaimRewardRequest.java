package com.talvario.drivewell.model.types;

/**
 * Spends amount of the rewards balance on the reward named by handle.
 */
public class ClaimRewardRequest {
    public String handle;
    public Number amount;

    public ClaimRewardRequest(String handle, Number amount) {
        this.handle = handle;
        this.amount = amount;
    }
}
