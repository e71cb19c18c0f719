package com.talvario.drivewell.model.types;

/**
 * The answer to a registration: the user secret (userID) and the new profile.
 */
public class RegisterResponse extends LoginRegisterResponse {
}
