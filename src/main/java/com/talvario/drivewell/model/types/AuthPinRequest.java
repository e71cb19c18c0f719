package com.talvario.drivewell.model.types;

/**
 * Logs in with the PIN mailed to email, or with a Facebook token.
 */
public class AuthPinRequest {
    public String pin;
    public String email;
    public String facebookToken;

    public AuthPinRequest() {
    }

    public AuthPinRequest(String pin) {
        this.pin = pin;
    }

    public AuthPinRequest withEmail(String email) {
        this.email = email;
        return this;
    }

    public AuthPinRequest withFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
        return this;
    }
}
