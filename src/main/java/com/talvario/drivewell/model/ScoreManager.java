/*
 * Fetches driving tips, badges and the rewards balance from the app server, and claims badges and
 * rewards, by handing request tasks to the model's task scheduler. Each task's
 * doInBackgroundEndCallback stores only successful results: tips and badges go to JSON under fixed
 * keys, and the reward balance goes to a shared preference. The load methods read that stored JSON
 * back on a new thread, post it on the event bus and pass it to an optional callback. Tips and
 * badges are pulled when the manager starts with the user authenticated, and again at once when
 * the bus reports AUTHENTICATED.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.BadgesResponse;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.ClaimBadgeResponse;
import com.talvario.drivewell.model.types.ClaimBadgesRequest;
import com.talvario.drivewell.model.types.ClaimRewardRequest;
import com.talvario.drivewell.model.types.ClaimRewardResponse;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.DrivingTips;
import com.talvario.drivewell.model.types.GetRewardsBalanceResponse;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

public class ScoreManager extends AbstractManager {
    private static final String TAG = "ScoreManager";

    /**
     * Storage keys: the JSON cache keys are written by the tasks below and read by the load tasks,
     * so renaming one loses what is already saved under it.
     */
    private static final String BADGES_JSON = "com.talvario.drivewell.PROFILE_BADGES";
    private static final String DRIVING_TIPS_JSON = "com.talvario.drivewell.DRIVING_TIPS_JSON";
    private static final String PREF_REWARDS_BALANCE = "com.talvario.drivewell.PREF_REWARDS_BALANCE";

    ScoreManager(Model model) {
        super(model);
        initializeInMemoryObjects();
    }

    @Override
    void onStart() {
        super.onStart();
        if (mModel.isAuthenticated()) {
            pullDrivingTips(Delay.OK, null);
            pullBadges(Delay.OK,null);
        }
    }

    /**
     * Every public request method calls checkState first, then builds its task and gives it to the
     * scheduler together with the callback.
     */
    public void pullDrivingTips(Delay delay, QueuedNetworkCallback<DrivingTips> callback) {
        checkState();
        GetDrivingTipsTask task = new GetDrivingTipsTask(callback, mModel);
        mModel.getTaskScheduler().runTask(task, delay, callback);
    }

    public void pullBadges(Delay delay, QueuedNetworkCallback<BadgesResponse> callback) {
        checkState();
        GetBadgesTask task = new GetBadgesTask(callback, mModel);
        mModel.getTaskScheduler().runTask(task, delay, callback);
    }

    public void pushClaimBadge(ClaimBadgesRequest body, QueuedNetworkCallback<ClaimBadgeResponse> callback) {
        checkState();
        ClaimBadgeTask task = new ClaimBadgeTask(body, callback, mModel);
        // Claims go through runUniqueTask, which takes no Delay argument, unlike the pull methods.
        mModel.getTaskScheduler().runUniqueTask(task, callback);
    }

    public void loadDrivingTips() {
        loadDrivingTips(null);
    }

    /**
     * Reads the cached tips from storage on a fresh thread rather than on the caller's, and does
     * no network call.
     */
    public void loadDrivingTips(Callback<DrivingTips> callback) {
        checkState();
        Runnable r = new LoadDrivingTipsTask(callback);
        new Thread(r).start();
    }

    public void loadBadges() {
        loadBadges(null);
    }

    public void loadBadges(Callback<BadgesResponse> callback) {
        checkState();
        Runnable r = new LoadBadgesTask(callback);
        new Thread(r).start();
    }

    public void pullRewardsBalance(Delay delay, QueuedNetworkCallback<GetRewardsBalanceResponse> callback) {
        checkState();

        GetRewardsBalanceTask task = new GetRewardsBalanceTask(callback, mModel);
        mModel.getTaskScheduler().runTask(task, delay, callback);
    }

    /**
     * Reads only the value saved by the two reward tasks, so it is 0 until one of them has
     * succeeded.
     */
    public float getRewardsBalance() {
        return Sp.get().getFloat(PREF_REWARDS_BALANCE, 0);
    }

    public void claimReward(ClaimRewardRequest request, QueuedNetworkCallback<ClaimRewardResponse> callback) {
        checkState();

        ClaimRewardTask task = new ClaimRewardTask(request, callback, mModel);
        // Rewards are claimed with Delay.NONE, whatever the caller's context.
        mModel.getTaskScheduler().runTask(task, Delay.NONE, callback);
    }

    class LoadDrivingTipsTask implements Runnable {
        final Callback<DrivingTips> callback;

        public LoadDrivingTipsTask(Callback<DrivingTips> callback) {
            this.callback = callback;
        }

        /**
         * If nothing is cached or it cannot be read, loadFromJson yields null and neither the bus
         * nor the callback is called.
         */
        public void run() {
            DrivingTips drivingTips = (DrivingTips) loadFromJson(TAG, DRIVING_TIPS_JSON, new TypeToken<DrivingTips>() {}.getType());
            if (drivingTips!=null) {
                BusProvider.getInstance().post(drivingTips);
                postToUiThread(callback, drivingTips);
            }
        }
    }

    class GetDrivingTipsTask extends AppServerAsyncTask<Void, DrivingTips> {

        public static final String TAG = "GetDrivingTipsTask";

        GetDrivingTipsTask(QueuedNetworkCallback<DrivingTips> callback, Model model) {
            super(HttpMethod.GET, "/mobile/v3/get_tips", null, null, new TypeToken<DrivingTips>() {}.getType(), callback, TAG, model);
        }

        /**
         * Only a result with isSuccess set replaces the cache, so a failed call leaves the last
         * good tips in place.
         */
        protected void doInBackgroundEndCallback(DrivingTips result) {
            if (result.isSuccess) {
                saveToJson(TAG, DRIVING_TIPS_JSON, result, new TypeToken<DrivingTips>() {}.getType());
            }
        }
    }

    class LoadBadgesTask implements Runnable {

        public LoadBadgesTask(Callback<BadgesResponse> callback) {
            this.callback = callback;
        }

        final Callback<BadgesResponse> callback;

        /**
         * Unlike the driving tips load, the callback gets the result even when it is null; only
         * the bus post is skipped then.
         */
        public void run() {
            BadgesResponse badgesResponse = (BadgesResponse) loadFromJson(TAG, BADGES_JSON, new TypeToken<BadgesResponse>() {}.getType());
            if (badgesResponse!=null) {
                BusProvider.getInstance().post(badgesResponse);
            }
            postToUiThread(callback, badgesResponse);
        }
    }

    class ClaimBadgeTask extends AppServerAsyncTask<ClaimBadgesRequest, ClaimBadgeResponse> {

        private static final String TAG = "ClaimBadgeTask";

        ClaimBadgeTask(ClaimBadgesRequest body, QueuedNetworkCallback<ClaimBadgeResponse> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/claim_badges", body, new TypeToken<ClaimBadgesRequest>() {}.getType(), new TypeToken<ClaimBadgeResponse>() {}.getType(), callback, TAG, model);
        }

        /**
         * A successful claim response is written under the same key as the badge list, so the next
         * loadBadges reads back this response.
         */
        protected void doInBackgroundEndCallback(ClaimBadgeResponse result) {
            if (result.isSuccess) {
                saveToJson(TAG, BADGES_JSON, result, new TypeToken<BadgesResponse>() {}.getType());
            }
        }
    }

    class GetBadgesTask extends AppServerAsyncTask<Void, BadgesResponse> {

        public static final String TAG = "GetBadgesTask";

        public GetBadgesTask(QueuedNetworkCallback<BadgesResponse> callback, Model model) {
            super(HttpMethod.GET, "/mobile/v3/get_badges", null, null, new TypeToken<BadgesResponse>() {}.getType(), callback, TAG, model);
        }

        /**
         * A failed pull keeps the previously cached badges.
         */
        protected void doInBackgroundEndCallback(BadgesResponse result) {
            if (result.isSuccess) {
                saveToJson(TAG, BADGES_JSON, result, new TypeToken<BadgesResponse>() {}.getType());
            }
        }
    }

    class ClaimRewardTask extends AppServerAsyncTask<ClaimRewardRequest, ClaimRewardResponse> {

        private static final String TAG = "ClaimRewardTask";

        public ClaimRewardTask(ClaimRewardRequest body, QueuedNetworkCallback<ClaimRewardResponse> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/claim_reward", body, new TypeToken<ClaimRewardRequest>() {}.getType(), new TypeToken<ClaimRewardResponse>() {}.getType(), callback, TAG, model);
        }

        protected void doInBackgroundEndCallback(ClaimRewardResponse result) {
            if (result.isSuccess) {
                // Both reward tasks write the returned balance as a float under one key, so
                // whichever succeeds last sets what getRewardsBalance returns.
                Sp.putSharedPreference(PREF_REWARDS_BALANCE, result.balance.floatValue(), TAG);
            }
        }
    }

    class GetRewardsBalanceTask extends AppServerAsyncTask<Void, GetRewardsBalanceResponse> {

        public static final String TAG = "GetRewardsBalanceTask";

        public GetRewardsBalanceTask(QueuedNetworkCallback<GetRewardsBalanceResponse> callback, Model model) {
            super(HttpMethod.GET, "/mobile/v3/get_rewards_balance", null, null, new TypeToken<GetRewardsBalanceResponse>() {}.getType(), callback, TAG, model);
        }

        protected void doInBackgroundEndCallback(GetRewardsBalanceResponse result) {
            if (result.isSuccess) {
                Sp.putSharedPreference(PREF_REWARDS_BALANCE, result.balance.floatValue(), TAG);
            }
        }
    }

    private void initializeInMemoryObjects() {
    }

    /**
     * Called through the Otto bus. States other than DEREGISTERED and AUTHENTICATED are ignored.
     */
    @Subscribe
	public void onAuthStateChange(AuthStateChange state) {
		switch (state) {
			case DEREGISTERED:
                initializeInMemoryObjects();
				break;
			case AUTHENTICATED:
                // On login, badges and tips are requested with no delay, so the caches fill right
                // after authentication.
                pullBadges(Delay.NONE, null);
                pullDrivingTips(Delay.NONE, null);
				break;
		}
	}

}
