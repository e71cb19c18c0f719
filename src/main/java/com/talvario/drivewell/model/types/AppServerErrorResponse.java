package com.talvario.drivewell.model.types;

/**
 * The body of a failed app-server call. errorCode is null when the server sent a code this app
 * does not know.
 */
public class AppServerErrorResponse {
    public AppServerErrorCode errorCode;
    public String errorMessage;
    public String errorDetails;
    public AppServerErrorInfo errorInfo;

    @Override
    public String toString() {
        return "AppServerErrorResponse{errorCode=" + errorCode + ", errorMessage='" + errorMessage
                + "', errorDetails='" + errorDetails + "', errorInfo=" + errorInfo + "}";
    }
}
