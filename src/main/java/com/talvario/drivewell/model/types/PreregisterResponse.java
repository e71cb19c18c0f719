package com.talvario.drivewell.model.types;

/**
 * The prefilled profile for a registration; errorCode ALREADY_REGISTERED when the Facebook user
 * has an account.
 */
public class PreregisterResponse extends LoginRegisterResponse {
}
