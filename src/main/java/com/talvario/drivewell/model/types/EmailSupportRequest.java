package com.talvario.drivewell.model.types;

/**
 * A message for the support team.
 */
public class EmailSupportRequest {
    public String body;

    public EmailSupportRequest(String body) {
        this.body = body;
    }
}
