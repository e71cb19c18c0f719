package com.talvario.drivewell.model.types;

/**
 * The user's overall score, as last received.
 */
public class UserSummary {
    public float score;

    public UserSummary(float score) {
        this.score = score;
    }

    @Override
    public String toString() {
        return "UserSummary{score=" + score + "}";
    }
}
