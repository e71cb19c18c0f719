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
import com.talvario.drivewell.types.groups.Score;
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
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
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

    static final String PATH_MY_RELATIONSHIPS = "mobile/v3/groups/relationships/";
    static final String PATH_GROUPS = "mobile/v3/groups/groups/";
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

    /**
     * Runs the work on an io thread and hands its result or error to the observer on the main
     * thread; once the observer has disposed, neither is delivered (an interrupted lookup is no
     * error then).
     */
    <T> void run(final Callable<T> work, Observer<T> observer) {
        Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> emitter) {
                try {
                    T result = work.call();
                    if (!emitter.isDisposed()) {
                        emitter.onNext(result);
                        emitter.onComplete();
                    }
                } catch (Exception e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }
            }
        })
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

    /**
     * The items of the list at url, e.g. a ResultSegment<Relationship>'s.
     */
    private <T> List<T> getList(String url, Type segmentType) throws Exception {
        ResultSegment<T> segment;
        try {
            segment = AppModel.getStandardGson().fromJson(fetch(PassThruRequester.REQUEST_METHOD.GET, url, null), segmentType);
        } catch (JsonParseException e) {
            throw new GroupException(200, null, "unreadable list at " + url);
        }
        return segment == null || segment.results == null ? new ArrayList<T>() : segment.results;
    }

    private static boolean isMember(Relationship r) {
        return r.membershipStatus == Relationship.MembershipStatus.ADMIN
                || r.membershipStatus == Relationship.MembershipStatus.MEMBER;
    }

    /**
     * Reloads the family and the invitations, then hands this manager to the observer on the main
     * thread; either type loads both, the card shows the invitations it finds. An invitation's
     * relationship links the user who invited.
     */
    public void synch(final SynchType type, Observer<GroupManager> observer) {
        run(new Callable<GroupManager>() {
            @Override
            public GroupManager call() throws Exception {
                Relationship family = null;
                List<Invitation> invitations = new ArrayList<>();
                for (Relationship r : GroupManager.this.<Relationship>getList(PATH_MY_RELATIONSHIPS, Relationship.RESULTSEGMENT_TYPE)) {
                    r.synch();
                    if (isMember(r)) {
                        family = r;
                    } else if (r.membershipStatus == Relationship.MembershipStatus.INVITE_PENDING) {
                        invitations.add(new Invitation(r, r.getRelatedGroup(), r.getRelatedProfile()));
                    }
                }
                mFamilyRelationship = family;
                mFamily = family == null ? new ArrayList<MemberProfile>()
                        : GroupManager.this.<MemberProfile>getList(PATH_GROUPS + family.groupId + "/members/", MemberProfile.RESULTSEGMENT_TYPE);
                mInvitations = invitations;
                return GroupManager.this;
            }
        }, observer);
    }

    /**
     * Creates a family group that the user founds and administers; blocks.
     */
    public Group createFamilyGroup(String name) throws Exception {
        String body = fetch(PassThruRequester.REQUEST_METHOD.POST, PATH_GROUPS,
                AppModel.getStandardGson().toJson(Collections.singletonMap("name", name)));
        return AppModel.getStandardGson().fromJson(body, Group.SERIALIZABLE_TYPE);
    }

    /**
     * Lets the family's administrator invite the user with this e-mail address; blocks.
     */
    public void inviteToFamily(String email) throws Exception {
        Relationship family = mFamilyRelationship;
        if (family == null) {
            throw new GroupException(-1, null, "no family group");
        }
        fetch(PassThruRequester.REQUEST_METHOD.POST, PATH_GROUPS + family.groupId + "/invitations/",
                AppModel.getStandardGson().toJson(Collections.singletonMap("email", email)));
    }

    /**
     * The member's latest overall score, or null when there is none; blocks.
     */
    public Float getOverallScore(MemberProfile member) throws Exception {
        List<Score> scores = getList(member.getSelfUrl() + "scores/", Score.RESULTSEGMENT_TYPE);
        return scores.isEmpty() ? null : scores.get(scores.size() - 1).overall;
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
