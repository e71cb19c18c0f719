package com.talvario.drivewell.model.types;

import java.util.Arrays;
import java.util.List;

/**
 * Invites people to be friends, each by username or by e-mail.
 */
public class InviteFriendRequest {
    public static class Invitee {
        public String name;
        public String email;
        public String username;

        @Override
        public String toString() {
            return "Invitee{name='" + name + "', email='" + email + "', username='" + username + "'}";
        }
    }

    public List<Invitee> invitees;

    public InviteFriendRequest(Invitee... invitees) {
        this.invitees = Arrays.asList(invitees);
    }

    public static Invitee getInviteeByUsername(String username) {
        Invitee invitee = new Invitee();
        invitee.name = username;
        invitee.username = username;
        return invitee;
    }

    public static Invitee getInviteeByEmail(String name, String email) {
        Invitee invitee = new Invitee();
        invitee.name = name;
        invitee.email = email;
        return invitee;
    }
}
