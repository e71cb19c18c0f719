package com.talvario.drivewell.api;

/**
 * Unchecked error for misuse of the service API (bad configuration, wrong call order).
 */
public class CmtRuntimeException extends RuntimeException {

    public CmtRuntimeException(String message) {
        super(message);
    }
}
