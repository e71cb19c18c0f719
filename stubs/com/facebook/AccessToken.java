// Stand-in for the Facebook SDK (com.facebook), a sign-in and social service: plain. A token
// that Facebook login hands out: its string, the user id and the permissions granted or declined.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken sCurrent;

    private final String mToken;
    private final String mApplicationId;
    private final String mUserId;
    private final Set<String> mPermissions;
    private final Set<String> mDeclinedPermissions;

    public AccessToken(String accessToken, String applicationId, String userId,
                       Collection<String> permissions, Collection<String> declinedPermissions) {
        mToken = accessToken;
        mApplicationId = applicationId;
        mUserId = userId;
        mPermissions = Collections.unmodifiableSet(new HashSet<>(permissions != null ? permissions : Collections.<String>emptySet()));
        mDeclinedPermissions = Collections.unmodifiableSet(new HashSet<>(declinedPermissions != null ? declinedPermissions : Collections.<String>emptySet()));
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    public Set<String> getDeclinedPermissions() {
        return mDeclinedPermissions;
    }

    @Override
    public String toString() {
        return "{AccessToken token:ACCESS_TOKEN_REMOVED permissions:" + mPermissions + "}";
    }
}
