package com.talvario.drivewell.groups;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * A family-group request the server refused: the HTTP status and the server's error body.
 */
public class GroupException extends Exception {

    public enum Code {
        INVALID_INVITATION_CODE,
        VALIDATION_ERROR,
        INVITATION_CODE_EXPIRED,
        INVITATION_CODE_LIMIT_EXCEEDED,
        NOT_FOUND,
        UNKNOWN
    }

    /**
     * The error body, e.g. {"code": "INVITATION_CODE_EXPIRED", "message": "..."}.
     */
    public static class Error {
        Code code;
        String message;

        public Code getCode() {
            return code == null ? Code.UNKNOWN : code;
        }

        public String getMessage() {
            return message;
        }
    }

    private final int mResponseCode;
    private final Error mError;

    GroupException(int responseCode, Error error, String detail) {
        super("group request failed code=" + responseCode + " " + detail);
        mResponseCode = responseCode;
        mError = error != null ? error : new Error();
    }

    static GroupException fromBody(int responseCode, String body) {
        Error error = null;
        try {
            error = new Gson().fromJson(body, Error.class);
        } catch (JsonParseException e) {
            // not an error body; the code alone tells what happened
        }
        return new GroupException(responseCode, error, body);
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public Error getError() {
        return mError;
    }
}
