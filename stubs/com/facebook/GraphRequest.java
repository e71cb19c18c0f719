// Stand-in for the Facebook SDK (com.facebook), a sign-in and social service: plain. A Graph
// API request. With no Facebook server, the /me request answers from the token alone: the user id,
// and no e-mail address (as Facebook answers for a user who shares none).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        mToken = token;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    /**
     * Answers on the main thread, after the caller's current work.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = null;
                String error = null;
                if (mToken == null || mToken.getUserId() == null) {
                    error = "An active access token must be used to query information about the current user.";
                } else {
                    try {
                        me = new JSONObject().put("id", mToken.getUserId());
                    } catch (JSONException e) {
                        error = e.toString();
                    }
                }
                if (mCallback != null) {
                    mCallback.onCompleted(me, new GraphResponse(me, error));
                }
            }
        });
    }
}
