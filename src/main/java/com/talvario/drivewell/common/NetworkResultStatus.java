/*
 * Outcome codes for network operations, from success to missing credentials.
 */
package com.talvario.drivewell.common;

public enum NetworkResultStatus {
    SUCCESS,
    NETWORK_FAILURE,
    LOCAL_FAILURE,
    UNCHANGED,
    NO_CREDENTIALS,
    CREDENTIALS_EXPIRED,
    NO_ACTION,
    NO_NETWORK,


}
