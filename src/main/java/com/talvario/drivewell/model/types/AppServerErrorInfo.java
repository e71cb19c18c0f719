package com.talvario.drivewell.model.types;

/**
 * Structured detail of a server error: a code of its own and a message; either may be null.
 */
public class AppServerErrorInfo {
    public String code;
    public String message;

    @Override
    public String toString() {
        return "AppServerErrorInfo{code='" + code + "', message='" + message + "'}";
    }
}
