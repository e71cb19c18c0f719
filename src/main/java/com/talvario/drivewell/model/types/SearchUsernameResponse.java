package com.talvario.drivewell.model.types;

import java.util.List;

/**
 * Usernames that match a search, exact matches first.
 */
public class SearchUsernameResponse extends AppServerResponse {
    public List<String> usernames;

    @Override
    public String toString() {
        return "SearchUsernameResponse{usernames=" + usernames + "} " + super.toString();
    }
}
