package com.talvario.drivewell.model.types;

/**
 * Asks whether a Facebook user may register, and for the profile known from Facebook.
 */
public class PreregisterRequest {
    public String facebookToken;
}
