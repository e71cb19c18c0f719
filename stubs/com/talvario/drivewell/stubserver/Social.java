/*
 * Stand-in for the app server (see AppServer): friends (invitations by username or e-mail, invite
 * links, username search) and family groups (groups, memberships, invitations, member profiles),
 * the latter as linked resources below /mobile/v3/groups/ that name each other by URL.
 */
package com.talvario.drivewell.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static com.talvario.drivewell.stubserver.AppServer.*;

final class Social {

    /** How long a family invitation code can be used. */
    static final long INVITATION_VALID_MS = TimeUnit.DAYS.toMillis(7);
    /** Profile fields that family members see (ProfileField's names). */
    static final String[] FAMILY_FIELDS = {"email", "first_name", "last_name", "mobile", "photo_url", "username", "zip"};

    static final String ADMIN = "ADMIN";
    static final String MEMBER = "MEMBER";
    static final String INVITE_PENDING = "INVITE_PENDING";

    static final class Family {
        final int id;
        final String name;

        Family(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** One user's place in a family group: a membership, or an invitation that waits for them. */
    static final class Relationship {
        final int id;
        final Accounts.Account account;
        final Family family;
        final Accounts.Account inviter;  // who invited them; null for the group's founder
        final String invitationCode;
        final long createdMs = System.currentTimeMillis();
        long modifiedMs = createdMs;
        String status;

        Relationship(int id, Accounts.Account account, Family family, Accounts.Account inviter, String code, String status) {
            this.id = id;
            this.account = account;
            this.family = family;
            this.inviter = inviter;
            this.invitationCode = code;
            this.status = status;
        }
    }

    private final AppServer mServer;
    private final Accounts mAccounts;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Accounts.Account> mInviteSecrets = new HashMap<>();  // friend invitations
    private final Map<Accounts.Account, String> mShareSecrets = new HashMap<>();  // each user's own link
    private final List<Relationship> mRelationships = new ArrayList<>();
    private int mNextId = 1;

    Social(AppServer server, Accounts accounts) {
        mServer = server;
        mAccounts = accounts;
        server.route("get_friends", true, this::friends);
        server.route("invite_friends", true, this::inviteFriends);
        server.route("accept_friend_invites", true, this::acceptFriendInvite);
        server.route("get_friend_facebook_text", true, this::facebookText);
        server.route("search_username", true, this::searchUsername);
        server.route("groups/relationships/", true, this::relationships);
        server.route("groups/groups/", true, this::groups);
        server.route("groups/users/", true, this::users);
    }

    private String secret() {
        return Long.toHexString(mRandom.nextLong() & Long.MAX_VALUE);
    }

    private JsonElement friends(Call c) {
        JsonArray friends = new JsonArray();
        for (Accounts.Account friend : c.session.account.friends) {
            friends.add(json("name", friend.displayName(), "email", friend.email));
        }
        return json("friends", friends);
    }

    /** A link that makes whoever accepts it a friend of this user. */
    private String inviteLink(Call c, Accounts.Account inviter, String secret) {
        mInviteSecrets.put(secret, inviter);
        return "https://" + c.headers.getFirst("Host") + "/invite?invite_secret=" + secret;
    }

    /** Mails each invitee a link; a username that nobody has refuses the request. */
    private JsonElement inviteFriends(Call c) throws ApiError {
        Accounts.Account me = c.session.account;
        JsonElement invitees = c.body.get("invitees");
        if (invitees == null || !invitees.isJsonArray()) {
            throw new ApiError(BAD_REQUEST, "invitees are required");
        }
        for (JsonElement e : invitees.getAsJsonArray()) {
            JsonObject invitee = e.getAsJsonObject();
            String username = invitee.has("username") ? invitee.get("username").getAsString() : null;
            Accounts.Account account = username == null ? null : mAccounts.find(username);
            String email = account != null ? account.email : invitee.has("email") ? invitee.get("email").getAsString() : null;
            if (email == null) {
                throw new ApiError(ACCOUNT_NOT_FOUND, "no user " + username);
            }
            mServer.mail(email, me.displayName() + " invites you", me.displayName()
                    + " invites you to be friends. Open " + inviteLink(c, me, secret()) + " in the app to accept.");
        }
        return json("invitees", invitees);
    }

    private JsonElement acceptFriendInvite(Call c) throws ApiError {
        accept(c.session.account, c.string("secret"));
        return new JsonObject();
    }

    /** Makes the inviter and this user friends; the secret may be given as the whole link. */
    void accept(Accounts.Account me, String secret) throws ApiError {
        secret = secret == null ? null : secret.substring(secret.lastIndexOf('=') + 1);
        Accounts.Account inviter = secret == null ? null : mInviteSecrets.get(secret);
        if (inviter == null || inviter == me) {
            throw new ApiError(BAD_REQUEST, "not a valid invitation");
        }
        if (!me.friends.contains(inviter)) {
            me.friends.add(inviter);
            inviter.friends.add(me);
        }
    }

    /** The user's own invite link, to share on Facebook. */
    private JsonElement facebookText(Call c) {
        Accounts.Account me = c.session.account;
        return json("link", inviteLink(c, me, mShareSecrets.computeIfAbsent(me, k -> secret())));
    }

    /** Usernames that start with the text searched for, the user's own left out. */
    private JsonElement searchUsername(Call c) {
        String prefix = String.valueOf(c.query.get("username")).toLowerCase(Locale.US);
        JsonArray usernames = new JsonArray();
        for (Accounts.Account a : mAccounts.all()) {
            if (a != c.session.account && a.username() != null && a.username().toLowerCase(Locale.US).startsWith(prefix)) {
                usernames.add(a.username());
            }
        }
        return json("usernames", usernames);
    }

    // Family groups

    private static ApiError groupError(int httpCode, String code, String message) {
        return new ApiError(httpCode, BAD_REQUEST, code, message);
    }

    private static String base(Call c) {
        return "https://" + c.headers.getFirst("Host") + PATH_PREFIX + "groups/";
    }

    /** The path below a resource: "" for the list, else the id and what follows it. */
    private static String[] rest(Call c, String resource) {
        String rest = c.path.substring((PATH_PREFIX + "groups/" + resource + "/").length());
        return rest.isEmpty() ? new String[0] : rest.split("/");
    }

    private static int id(String text) throws ApiError {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw groupError(404, "NOT_FOUND", "no such object");
        }
    }

    private static JsonObject segment(JsonArray results) {
        return json("count", results.size(), "results", results);
    }

    /** The user's membership (ADMIN or MEMBER), or null. */
    private Relationship membership(Accounts.Account account) {
        for (Relationship r : mRelationships) {
            if (r.account == account && !INVITE_PENDING.equals(r.status)) {
                return r;
            }
        }
        return null;
    }

    private JsonObject relationshipJson(Call c, Relationship r) {
        // For an invitation the linked user is the inviter, whose name and photo the invitee sees.
        Accounts.Account linked = INVITE_PENDING.equals(r.status) ? r.inviter : r.account;
        return json("id", r.id, "user_id", r.account.shortUserId, "group_id", r.family.id, "membership_status", r.status,
                "created_date", date(r.createdMs), "last_modified_date", date(r.modifiedMs),
                "invitation_code", INVITE_PENDING.equals(r.status) ? r.invitationCode : null,
                "_links", json("self", base(c) + "relationships/" + r.id + "/", "group", base(c) + "groups/" + r.family.id + "/",
                        "user", base(c) + "users/" + linked.shortUserId + "/"));
    }

    private Relationship ownRelationship(Call c, String id) throws ApiError {
        int rid = id(id);
        for (Relationship r : mRelationships) {
            if (r.id == rid && r.account == c.session.account) {
                return r;
            }
        }
        throw groupError(404, "NOT_FOUND", "no relationship " + id);
    }

    /**
     * GET lists the user's memberships and invitations, or one of them; POST {"invitation_code"}
     * and PUT {"membership_status": "MEMBER"} accept an invitation; DELETE leaves the group or
     * rejects the invitation.
     */
    private JsonElement relationships(Call c) throws ApiError {
        String[] rest = rest(c, "relationships");
        if (rest.length == 0 && c.method.equals("GET")) {
            JsonArray results = new JsonArray();
            for (Relationship r : mRelationships) {
                if (r.account == c.session.account) {
                    results.add(relationshipJson(c, r));
                }
            }
            return segment(results);
        }
        Relationship r = null;
        if (rest.length == 0 && c.method.equals("POST")) {
            String code = c.string("invitation_code");
            for (Relationship pending : mRelationships) {
                if (INVITE_PENDING.equals(pending.status) && pending.invitationCode.equals(code)) {
                    r = pending;
                }
            }
            if (r == null || r.account != c.session.account) {
                throw groupError(400, "INVALID_INVITATION_CODE", "not a valid invitation code");
            }
        } else if (rest.length == 1) {
            r = ownRelationship(c, rest[0]);
        } else {
            throw groupError(404, "NOT_FOUND", "no such object");
        }
        if (c.method.equals("DELETE")) {
            leave(r);
            return new JsonObject();
        }
        if (c.method.equals("POST") || c.method.equals("PUT") && MEMBER.equals(c.string("membership_status"))) {
            if (!INVITE_PENDING.equals(r.status)) {
                throw groupError(400, "VALIDATION_ERROR", "not an invitation");
            }
            if (System.currentTimeMillis() - r.createdMs > INVITATION_VALID_MS) {
                throw groupError(400, "INVITATION_CODE_EXPIRED", "the invitation has expired");
            }
            if (membership(r.account) != null) {
                throw groupError(400, "VALIDATION_ERROR", "leave your family group first");
            }
            r.status = MEMBER;
            r.modifiedMs = System.currentTimeMillis();
        }
        return relationshipJson(c, r);
    }

    /** Ends a membership or invitation; a leaving admin hands over to the longest member, the last member ends the group. */
    private void leave(Relationship r) {
        mRelationships.remove(r);
        if (!ADMIN.equals(r.status)) {
            return;
        }
        Relationship next = null;
        for (Relationship other : mRelationships) {
            if (other.family == r.family && MEMBER.equals(other.status) && next == null) {
                next = other;
            }
        }
        if (next != null) {
            next.status = ADMIN;
        } else {
            mRelationships.removeIf(other -> other.family == r.family);
        }
    }

    private Family family(String id, Accounts.Account viewer) throws ApiError {
        int gid = id(id);
        for (Relationship r : mRelationships) {
            if (r.family.id == gid && r.account == viewer) {
                return r.family;
            }
        }
        throw groupError(404, "NOT_FOUND", "no group " + id);
    }

    /**
     * POST creates a family group with the user as admin; GET groups/ID/ gives a group the user
     * belongs to or is invited to, groups/ID/members/ its members; POST groups/ID/invitations/
     * {"email"} lets its admin invite a user, who gets the invitation code by mail.
     */
    private JsonElement groups(Call c) throws ApiError {
        Accounts.Account me = c.session.account;
        String[] rest = rest(c, "groups");
        if (rest.length == 0 && c.method.equals("POST")) {
            String name = c.string("name");
            if (name == null || name.trim().isEmpty() || membership(me) != null) {
                throw groupError(400, "VALIDATION_ERROR", "a name is required, and you must not be in a family group");
            }
            Family family = new Family(mNextId++, name.trim());
            mRelationships.add(new Relationship(mNextId++, me, family, null, secret(), ADMIN));
            return groupJson(c, family);
        }
        if (rest.length == 0) {
            throw groupError(404, "NOT_FOUND", "no such object");
        }
        Family family = family(rest[0], me);
        if (rest.length == 1) {
            return groupJson(c, family);
        }
        if (rest[1].equals("members")) {
            JsonArray results = new JsonArray();
            for (Relationship r : mRelationships) {
                if (r.family == family && !INVITE_PENDING.equals(r.status)) {
                    results.add(memberJson(c, r.account));
                }
            }
            return segment(results);
        }
        Relationship mine = membership(me);
        if (!rest[1].equals("invitations") || mine == null || mine.family != family || !ADMIN.equals(mine.status)) {
            throw groupError(403, "VALIDATION_ERROR", "only the group's admin invites");
        }
        Accounts.Account invitee = c.string("email") == null ? null : mAccounts.find(c.string("email"));
        if (invitee == null || invitee == me) {
            throw groupError(400, "VALIDATION_ERROR", "no other user with this e-mail");
        }
        Relationship r = new Relationship(mNextId++, invitee, family, me, secret(), INVITE_PENDING);
        mRelationships.add(r);
        mServer.mail(invitee.email, "Join " + family.name, me.displayName() + " invites you to the family group "
                + family.name + ". Your invitation code is " + r.invitationCode + ".");
        return relationshipJson(c, r);
    }

    private JsonObject groupJson(Call c, Family family) {
        return json("id", family.id, "name", family.name, "_links", json("self", base(c) + "groups/" + family.id + "/"));
    }

    private JsonObject memberJson(Call c, Accounts.Account account) {
        JsonArray fields = new JsonArray();
        for (int i = 0; i < FAMILY_FIELDS.length; i++) {
            String value = FAMILY_FIELDS[i].equals("email") ? account.email : account.field(FAMILY_FIELDS[i]);
            if (value != null) {
                fields.add(json("id", account.shortUserId * 100 + i, "user_id", account.shortUserId,
                        "field_name", FAMILY_FIELDS[i], "field_value", value, "access_type", "FAMILY"));
            }
        }
        return json("id", account.shortUserId, "username", account.displayName(), "profile_fields", fields,
                "_links", json("self", base(c) + "users/" + account.shortUserId + "/"));
    }

    /**
     * A user's profile (users/ID/), or their score (users/ID/scores/: the average of the trips they
     * drove, as of today), seen by themselves, their family group and those they invited.
     */
    private JsonElement users(Call c) throws ApiError {
        String[] rest = rest(c, "users");
        long uid = rest.length == 1 || rest.length == 2 && rest[1].equals("scores") ? id(rest[0]) : -1;
        Accounts.Account me = c.session.account;
        Accounts.Account user = me.shortUserId == uid ? me : null;
        Relationship mine = membership(me);
        for (Relationship r : mRelationships) {
            if (mine != null && r.family == mine.family && !INVITE_PENDING.equals(r.status) && r.account.shortUserId == uid) {
                user = r.account;
            }
            if (r.account == me && r.inviter != null && r.inviter.shortUserId == uid) {
                user = r.inviter;
            }
        }
        if (user == null) {
            throw groupError(404, "NOT_FOUND", "no user " + uid);
        }
        if (rest.length == 2) {
            JsonArray scores = new JsonArray();
            scores.add(json("user_id", uid, "date", date(System.currentTimeMillis()), "overall", Trips.averageScore(user)));
            return segment(scores);
        }
        return memberJson(c, user);
    }
}
