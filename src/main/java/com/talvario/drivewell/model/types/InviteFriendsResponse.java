package com.talvario.drivewell.model.types;

import java.util.List;

/**
 * The server's answer to an invite: the people invited.
 */
public class InviteFriendsResponse extends AppServerResponse {
    public List<InviteFriendRequest.Invitee> invitees;

    @Override
    public String toString() {
        return "InviteFriendsResponse{invitees=" + invitees + "} " + super.toString();
    }
}
