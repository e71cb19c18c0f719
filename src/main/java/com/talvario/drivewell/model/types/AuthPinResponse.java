package com.talvario.drivewell.model.types;

/**
 * The answer to a login: the user secret (userID) and the profile.
 */
public class AuthPinResponse extends LoginRegisterResponse {
}
