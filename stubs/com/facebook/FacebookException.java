// Stand-in for the Facebook SDK (com.facebook), a sign-in and social service: plain.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
