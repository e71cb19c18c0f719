package com.talvario.drivewell.service.aws;

/**
 * An upload that failed in a way other than a plain network error.
 */
public class UploaderException extends Exception {
    public UploaderException(String message) {
        super(message);
    }
}
