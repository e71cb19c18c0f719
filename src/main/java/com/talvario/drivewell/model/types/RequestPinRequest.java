package com.talvario.drivewell.model.types;

/**
 * Asks the server to mail a login PIN.
 */
public class RequestPinRequest {
    public String email;

    public static RequestPinRequest withEmail(String email) {
        RequestPinRequest request = new RequestPinRequest();
        request.email = email;
        return request;
    }
}
