package com.talvario.drivewell.model.types;

public class GetRewardsBalanceResponse extends AppServerResponse {
    public Number balance;

    @Override
    public String toString() {
        return "GetRewardsBalanceResponse{balance=" + balance + "} " + super.toString();
    }
}
