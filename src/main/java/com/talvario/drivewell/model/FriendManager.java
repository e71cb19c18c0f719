package com.talvario.drivewell.model;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AppFriends;
import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.FriendFacebookText;
import com.talvario.drivewell.model.types.InviteFriendRequest;
import com.talvario.drivewell.model.types.InviteFriendResponse;
import com.talvario.drivewell.model.types.InviteFriendsResponse;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.model.types.SearchUsernameResponse;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Map;

/**
 * The user's friends: the friend list (kept as JSON), invitations and username search. Answers
 * reach the bus through the tasks.
 */
public class FriendManager extends AbstractManager {
    private static final String TAG = "FriendManager";

    static final String PATH_GET_FRIENDS = "/mobile/v3/get_friends";
    static final String PATH_GET_FRIEND_FACEBOOK_TEXT = "/mobile/v3/get_friend_facebook_text";
    private static final String FRIENDS_JSON = "com.talvario.drivewell.FRIENDS_JSON";

    private final Type mFriendsType = new TypeToken<AppFriends>() {}.getType();

    /**
     * Answer to an accepted invitation; only success or the error is read.
     */
    public static class AcceptFriendInviteResponse extends AppServerResponse {
    }

    FriendManager(Model model) {
        super(model);
    }

    /**
     * Posts the stored friend list on the bus, if there is one.
     */
    public void loadFriends() {
        checkState();
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppFriends friends = loadFromJson(TAG, FRIENDS_JSON, mFriendsType);
                if (friends != null) {
                    BusProvider.getInstance().post(friends);
                }
            }
        }).start();
    }

    public void pullFriends(Delay delay, QueuedNetworkCallback<AppFriends> callback) {
        checkState();
        AppServerAsyncTask<Void, AppFriends> task = new AppServerAsyncTask<Void, AppFriends>(AppServerAsyncTask.HttpMethod.GET,
                PATH_GET_FRIENDS, null, null, mFriendsType, callback, "GetFriendsTask", mModel) {
            @Override
            protected void doInBackgroundEndCallback(AppFriends result) {
                if (result.isSuccess) {
                    saveToJson(TAG, FRIENDS_JSON, result, mFriendsType);
                }
            }
        };
        mModel.getTaskScheduler().runTask(task, delay, callback);
    }

    public void pullFriendFacebookText(QueuedNetworkCallback<FriendFacebookText> callback) {
        checkState();
        AppServerAsyncTask<Void, FriendFacebookText> task = new AppServerAsyncTask<Void, FriendFacebookText>(AppServerAsyncTask.HttpMethod.GET,
                PATH_GET_FRIEND_FACEBOOK_TEXT, null, null, new TypeToken<FriendFacebookText>() {}.getType(), callback,
                "GetFriendFacebookTextTask", mModel) {
        };
        mModel.getTaskScheduler().runTask(task, Delay.OK, callback);
    }

    /**
     * Accepts the invitation that the given secret (from an invite link) names.
     */
    public void pushAcceptFriendInvite(String secret, QueuedNetworkCallback<AcceptFriendInviteResponse> callback) {
        checkState();
        Map<String, String> body = Collections.singletonMap("secret", secret);
        AppServerAsyncTask<Map<String, String>, AcceptFriendInviteResponse> task =
                new AppServerAsyncTask<Map<String, String>, AcceptFriendInviteResponse>(AppServerAsyncTask.HttpMethod.POST,
                AppServerAsyncTask.PATH_ACCEPT_FRIEND_INVITES, body, new TypeToken<Map<String, String>>() {}.getType(),
                new TypeToken<AcceptFriendInviteResponse>() {}.getType(), callback, "AcceptFriendInviteTask", mModel) {
        };
        mModel.getTaskScheduler().runUniqueTask(task, callback);
    }

    public void pushInvite(final InviteFriendRequest request, QueuedNetworkCallback<InviteFriendsResponse> callback) {
        checkState();
        AppServerAsyncTask<InviteFriendRequest, InviteFriendsResponse> task =
                new AppServerAsyncTask<InviteFriendRequest, InviteFriendsResponse>(AppServerAsyncTask.HttpMethod.POST,
                AppServerAsyncTask.PATH_INVITE_FRIENDS, request, new TypeToken<InviteFriendRequest>() {}.getType(),
                new TypeToken<InviteFriendsResponse>() {}.getType(), callback, "InviteFriendsTask", mModel) {
            @Override
            protected void onPostExecuteCallback(InviteFriendsResponse result) {
                // the invite dialog hears the outcome for the people it invited
                BusProvider.getInstance().post(new InviteFriendResponse(request.invitees, result.isSuccess));
            }
        };
        mModel.getTaskScheduler().runTask(task, Delay.NONE, callback);
    }

    public void validateUsername(final String username, QueuedNetworkCallback<SearchUsernameResponse> callback) {
        checkState();
        AppServerAsyncTask<Void, SearchUsernameResponse> task = new AppServerAsyncTask<Void, SearchUsernameResponse>(
                AppServerAsyncTask.HttpMethod.GET, AppServerAsyncTask.PATH_SEARCH_USERNAME, null, null,
                new TypeToken<SearchUsernameResponse>() {}.getType(), callback, "SearchUsernameTask", mModel) {
            @Override
            protected void doInBackgroundStartCallback() {
                addParameter("username", android.net.Uri.encode(username));
            }
        };
        mModel.getTaskScheduler().runTask(task, Delay.NONE, callback);
    }
}
