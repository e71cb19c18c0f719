package com.talvario.drivewell.groups;

import android.content.Context;

import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.model.AppModel;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.react.PassThruRequester;
import com.talvario.drivewell.model.types.AppServerResponseException;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.ResultSegment;
import com.talvario.drivewell.types.groups.Group;
import com.talvario.drivewell.types.groups.MemberProfile;
import com.talvario.drivewell.types.groups.Relationship;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The user's family group as the group service holds it: the user's relationships (membership
 * or pending invitations), the family's members and the invitations. Objects are linked by URL and
 * fetched through the pass-through requester, relative to the app server.
 */
public class GroupManager {
    private static final String TAG = "GroupManager";

    static final String PATH_MY_RELATIONSHIPS = "groups/v1/relationships/";
    static final String PATH_GROUPS = "groups/v1/groups/";
    private static final String PREF_SHOW_FAMILY_CARD = "com.talvario.drivewell.SHOULD_SHOW_FAMILY_CARD";

    public enum SynchType {
        FAMILY,
        INVITATIONS
    }

    /**
     * Bus event: the family changed and views showing it should synch again.
     */
    public static class FamilyStatusChanged {
    }

    private static Context sContext;
    private static GroupManager sInstance;

    private final Context mContext;
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();

    private volatile Relationship mFamilyRelationship;
    private volatile List<MemberProfile> mFamily = new ArrayList<>();
    private volatile List<Invitation> mInvitations = new ArrayList<>();

    /**
     * Gives the manager the application context; the model does this when it is built.
     */
    public static synchronized void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static synchronized GroupManager get() {
        if (sInstance == null || sInstance.mContext != sContext) {
            if (sContext == null) {
                throw new IllegalStateException("GroupManager.init has not been called");
            }
            sInstance = new GroupManager(sContext);
        }
        return sInstance;
    }

    private GroupManager(Context context) {
        mContext = context;
    }

    public void postWork(Runnable work) {
        mWorker.execute(work);
    }

    <T> void run(Callable<T> work, Observer<T> observer) {
        Observable.fromCallable(work)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Sends one request and returns the answer's body; a refusal becomes a GroupException.
     */
    String fetch(PassThruRequester.REQUEST_METHOD method, String url, String body) throws Exception {
        PassThruRequester.SynchronousResponse response;
        try {
            response = new PassThruRequester(mContext, AppConfiguration.getConfiguration(mContext))
                    .synchronousRequest(method, url, null, null, body);
        } catch (Exception e) {
            if (e instanceof AppServerResponseException) {
                AppServerResponseException ex = (AppServerResponseException) e;
                throw new GroupException(ex.httpCode, null, ex.errorMessage);
            }
            throw e;
        }
        if (response == null) {
            throw new GroupException(-1, null, "no response from " + url);
        }
        if (response.httpCode >= 400) {
            throw GroupException.fromBody(response.httpCode, response.response);
        }
        return response.response;
    }

    /**
     * Fetches the object a link names; null when it cannot be had.
     */
    public Object getLinkedGroupObject(String url, Type type) {
        if (url == null) {
            return null;
        }
        try {
            return AppModel.getStandardGson().fromJson(fetch(PassThruRequester.REQUEST_METHOD.GET, url, null), type);
        } catch (Exception e) {
            CLog.w(TAG, "getLinkedGroupObject " + url + ": " + e);
            return null;
        }
    }

    public Object safeGetLinkedGroupObject(String url, Type type) throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException("group lookup interrupted");
        }
        return getLinkedGroupObject(url, type);
    }

    @SuppressWarnings("unchecked")
    private List<Relationship> getRelationships(String url) throws Exception {
        ResultSegment<Relationship> segment;
        try {
            segment = AppModel.getStandardGson().fromJson(fetch(PassThruRequester.REQUEST_METHOD.GET, url, null),
                    Relationship.RESULTSEGMENT_TYPE);
        } catch (JsonParseException e) {
            throw new GroupException(200, null, "unreadable list at " + url);
        }
        List<Relationship> result = new ArrayList<>();
        if (segment != null && segment.results != null) {
            for (Relationship r : segment.results) {
                result.add(r.synch());
            }
        }
        return result;
    }

    private static boolean isMember(Relationship r) {
        return r.membershipStatus == Relationship.MembershipStatus.ADMIN
                || r.membershipStatus == Relationship.MembershipStatus.MEMBER;
    }

    private static MemberProfile findAdmin(List<Relationship> members) {
        for (Relationship m : members) {
            if (m.membershipStatus == Relationship.MembershipStatus.ADMIN) {
                return m.getRelatedProfile();
            }
        }
        return null;
    }

    /**
     * Reloads the family and the invitations, then hands this manager to the observer on the main
     * thread.
     */
    public void synch(final SynchType type, Observer<GroupManager> observer) {
        run(new Callable<GroupManager>() {
            @Override
            public GroupManager call() throws Exception {
                Relationship family = null;
                List<Invitation> invitations = new ArrayList<>();
                for (Relationship r : getRelationships(PATH_MY_RELATIONSHIPS)) {
                    if (isMember(r)) {
                        family = r;
                    } else if (r.membershipStatus == Relationship.MembershipStatus.INVITE_PENDING && type == SynchType.INVITATIONS) {
                        List<Relationship> members = getRelationships(PATH_GROUPS + r.groupId + "/relationships/");
                        invitations.add(new Invitation(r, r.getRelatedGroup(), findAdmin(members)));
                    }
                }
                List<MemberProfile> profiles = new ArrayList<>();
                if (family != null) {
                    for (Relationship m : getRelationships(PATH_GROUPS + family.groupId + "/relationships/")) {
                        if (isMember(m) && m.getRelatedProfile() != null) {
                            profiles.add(m.getRelatedProfile());
                        }
                    }
                }
                mFamilyRelationship = family;
                mFamily = profiles;
                if (type == SynchType.INVITATIONS) {
                    mInvitations = invitations;
                }
                return GroupManager.this;
            }
        }, observer);
    }

    public Group getFamilyGroup() {
        Relationship family = mFamilyRelationship;
        return family == null ? null : family.getRelatedGroup();
    }

    public List<Invitation> getInvitations() {
        return new ArrayList<>(mInvitations);
    }

    public ArrayList<MemberProfile> getSortedFamilyMemberList() {
        ArrayList<MemberProfile> list = new ArrayList<>(mFamily);
        Collections.sort(list, new Comparator<MemberProfile>() {
            @Override
            public int compare(MemberProfile a, MemberProfile b) {
                String x = a.username == null ? "" : a.username;
                String y = b.username == null ? "" : b.username;
                return x.compareToIgnoreCase(y);
            }
        });
        return list;
    }

    public boolean isAdministratorP() {
        Relationship family = mFamilyRelationship;
        return family != null && family.membershipStatus == Relationship.MembershipStatus.ADMIN;
    }

    /**
     * Leaves the current family group; the observer gets true once the server has removed the
     * membership (false when there was none).
     */
    public void leaveCurrentGroup(Observer<Boolean> observer) {
        final Relationship family = mFamilyRelationship;
        run(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if (family == null) {
                    return false;
                }
                fetch(PassThruRequester.REQUEST_METHOD.DELETE, family.getSelfUrl(), null);
                mFamilyRelationship = null;
                mFamily = new ArrayList<>();
                return true;
            }
        }, observer);
    }

    public void testGroupExists(final int groupId, Observer<Boolean> observer) {
        run(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    fetch(PassThruRequester.REQUEST_METHOD.GET, PATH_GROUPS + groupId + "/", null);
                    return true;
                } catch (GroupException e) {
                    if (e.getResponseCode() == 404) {
                        return false;
                    }
                    throw e;
                }
            }
        }, observer);
    }

    public void notifyGroupStatusChanged() {
        BusProvider.getInstance().post(new FamilyStatusChanged());
    }

    public boolean shouldShowFamilyCard() {
        return Sp.get(mContext).getBoolean(PREF_SHOW_FAMILY_CARD, true);
    }

    public void setShouldShowFamilyCard(boolean show) {
        Sp.get(mContext).edit().putBoolean(PREF_SHOW_FAMILY_CARD, show).apply();
    }

    /**
     * Up to two initials from the member's user name, e.g. "Ann Lee" gives "AL".
     */
    public static String getMemberAbv(MemberProfile profile) {
        if (profile == null || profile.username == null) {
            return "";
        }
        StringBuilder abv = new StringBuilder();
        for (String part : profile.username.trim().split("[\\s._-]+")) {
            if (!part.isEmpty() && abv.length() < 2) {
                abv.append(Character.toUpperCase(part.charAt(0)));
            }
        }
        return abv.toString();
    }
}
