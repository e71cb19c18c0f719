package com.talvario.drivewell.model.types;

/**
 * Links the account to a Facebook login; a null facebookToken unlinks it.
 */
public class FacebookIdRequest {
    public String facebookToken;

    public FacebookIdRequest(String facebookToken) {
        this.facebookToken = facebookToken;
    }
}
