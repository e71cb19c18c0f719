package com.talvario.drivewell.model.types;

public class UserSummaryResponse extends AppServerResponse {
    public float score;

    @Override
    public String toString() {
        return "UserSummaryResponse{score=" + score + "} " + super.toString();
    }
}
