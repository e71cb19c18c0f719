package com.talvario.drivewell.model.types;

/**
 * Base of every app-server response. The request fills the four fields below; they are
 * transient, so a response saved as JSON and loaded again comes back without them.
 */
public abstract class AppServerResponse {
    public transient boolean isSuccess;
    /**
     * The HTTP status, AppServerAsyncTask.NETWORK_ERROR when no answer came, and 0 for a copy that
     * did not come from a request.
     */
    public transient int httpCode;
    public transient String rawBody;
    public transient AppServerErrorResponse errorResult;

    /**
     * True for a copy loaded from local storage rather than returned by a request: every request
     * result carries a non-zero httpCode once it is delivered.
     */
    public boolean isCached() {
        return httpCode == 0;
    }

    @Override
    public String toString() {
        return "AppServerResponse{isSuccess=" + isSuccess + ", httpCode=" + httpCode
                + ", errorResult=" + errorResult + "}";
    }
}
