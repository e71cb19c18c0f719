// Stand-in for the Facebook SDK (com.facebook), a sign-in and social service: plain. The
// outcome of a login or dialog.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
