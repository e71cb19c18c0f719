// Stand-in for the Facebook SDK (com.facebook), a sign-in and social service: plain. The
// answer to a Graph API request.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject mObject;
    private final String mError;

    GraphResponse(JSONObject object, String error) {
        mObject = object;
        mError = error;
    }

    @Override
    public String toString() {
        return "{Response: responseCode: " + (mError == null ? 200 : 400) + ", graphObject: " + mObject
                + ", error: " + mError + "}";
    }
}
