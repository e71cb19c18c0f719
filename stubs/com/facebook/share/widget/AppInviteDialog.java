// Stand-in for the Facebook SDK (com.facebook), a sign-in and social service: plain. Facebook
// app invites are discontinued and there is no Facebook app here, so the dialog can never show.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    public static final class Result {
    }

    private FacebookCallback<Result> mCallback;

    public AppInviteDialog(Activity activity) {
    }

    public static boolean canShow() {
        return false;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        mCallback = callback;
    }

    public void show(AppInviteContent content) {
        if (mCallback != null) {
            mCallback.onError(new FacebookException("App invites are not available"));
        }
    }
}
