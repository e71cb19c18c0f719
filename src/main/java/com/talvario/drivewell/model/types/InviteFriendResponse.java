package com.talvario.drivewell.model.types;

import java.util.List;

/**
 * Bus event: the outcome of inviting the given people.
 */
public class InviteFriendResponse {
    public final List<InviteFriendRequest.Invitee> invitees;
    public final boolean success;

    public InviteFriendResponse(List<InviteFriendRequest.Invitee> invitees, boolean success) {
        this.invitees = invitees;
        this.success = success;
    }

    @Override
    public String toString() {
        return "InviteFriendResponse{invitees=" + invitees + ", success=" + success + "}";
    }
}
