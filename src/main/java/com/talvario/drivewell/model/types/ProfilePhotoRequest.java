package com.talvario.drivewell.model.types;

/**
 * Sets the profile photo; a null photoUrl removes it.
 */
public class ProfilePhotoRequest {
    public String photoUrl;

    public ProfilePhotoRequest(String photoUrl) {
        this.photoUrl = photoUrl;
    }
}
