// Stand-in for the Facebook SDK (com.facebook), a sign-in and social service: plain. Routes
// activity results to the login and dialog callbacks; the stand-in's login answers directly, so no
// result is waited for here.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
