/*
 * Fetches the leaderboard and the category rankings from the app server, caches them as JSON, and
 * replays the cache. Pull tasks go through the model's task scheduler. They add a locale parameter
 * before the request, and after a successful response they save it under a cache key. Load tasks
 * run on a new thread, read that key back, post a non-null result to the event bus and hand the
 * result to the callback on the UI thread. Leaderboard pulls run on start when authenticated, on
 * an auth change to AUTHENTICATED, and after the initial location is pushed.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AppEvent;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.CategoryRankings;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.Leaderboard;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.service.CLog;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

public class LeaderboardManager extends AbstractManager {

    private static final String TAG = "LeaderboardManager";
    /**
     * The cache keys that the pull tasks write and the load tasks read; each data kind uses its
     * own key.
     */
    private static final String LEADERBOARD_STATE_CITY_FRIENDS_JSON = "com.talvario.drivewell.LEADERBOARD_STATE_CITY_FRIENDS_JSON";
    private static final String CATEGORY_RANKINGS_JSON = "CATEGORY_RANKINGS_JSON";


    LeaderboardManager(Model model) {
        super(model);
    }

    /**
     * Starting while already authenticated pulls with Delay.OK, while a fresh AUTHENTICATED event
     * pulls with Delay.NONE.
     */
    @Override
    void onStart() {
        super.onStart();

        if (mModel.isAuthenticated()) {
            onAuthenticated(Delay.OK);
        }
    }

    @Override
    void onStop() {
        super.onStop();
    }

    /**
     * Only the leaderboard is pulled here; category rankings are fetched only through
     * pullCategoryRankings.
     */
    private void onAuthenticated(Delay preferredDelay) {
        pullLeaderboard(preferredDelay);
    }

    public void pullLeaderboard(Delay preferredDelay) {
        pullLeaderboard(preferredDelay, null);
    }

    @Subscribe
    public void onAuthStateChange(AuthStateChange newState) {
        switch (newState) {
            case AUTHENTICATED:
                onAuthenticated(Delay.NONE);
                break;
            case DEREGISTERED:
                deregisterDevice();
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onAppEvent(AppEvent event) {
        switch (event) {
            case PUSHED_INITIAL_LOCATION:
                CLog.i(TAG, "PUSHED_INITIAL_LOCATION, pulling leaderboard");
                pullLeaderboard(Delay.NONE);
                break;
            default:
                break;
        }
    }

    /*
        load from disk
     */
    public void loadLeaderboard() {
        loadLeaderboard(null);
    }

    /**
     * Each call starts its own thread to read the cache.
     */
    public void loadLeaderboard(Callback<Leaderboard> callback) {
        checkState();
        new Thread(new LoadLeaderboardTask(callback)).start();
    }

    /**
     * The same callback goes both to the task and to the scheduler's runTask.
     */
    public void pullLeaderboard(Delay preferredDelay, QueuedNetworkCallback<Leaderboard> callback) {
        checkState();
        GetLeaderboardTask task = new GetLeaderboardTask(callback, mModel);
        mModel.getTaskScheduler().runTask(task, preferredDelay, callback);
    }

    /**
     * Category rankings come from the friend-leaderboard endpoint.
     */
    public void pullCategoryRankings(Delay preferredDelay, QueuedNetworkCallback<CategoryRankings> callback) {
        checkState();
        GetCategoryRankingsTask task = new GetCategoryRankingsTask(callback, mModel);
        mModel.getTaskScheduler().runTask(task, preferredDelay, callback);
    }

    public void loadCategoryRankings() {
        loadCategoryRankings(null);
    }

    public void loadCategoryRankings(Callback<CategoryRankings> callback) {
        checkState();
        new Thread(new LoadCategoryRankingsTask(callback)).start();
    }

    private void deregisterDevice() {
    }

    private class GetLeaderboardTask extends AppServerAsyncTask<Void, Leaderboard> {
        public static final String TAG = "GetLeaderboardTask";
        final Model mModel;
        GetLeaderboardTask(QueuedNetworkCallback<Leaderboard> queuedNetworkCallback, Model model) {
            super(HttpMethod.GET, "/mobile/v3/get_leaderboard", null, null, new TypeToken<Leaderboard>() {
                    }.getType(), queuedNetworkCallback, TAG, model);
            mModel = model;
        }

        @Override
        protected void doInBackgroundStartCallback() {
            // Adds the current language as the locale parameter when the background work starts,
            // before the request is sent.
            addParameter("locale", StringUtils.getLanguage());
        }

        @Override
        protected void doInBackgroundEndCallback(Leaderboard result) {
            // Only a successful result is written, so a failed pull leaves the cached leaderboard
            // in place.
            if (result.isSuccess) {
                LeaderboardManager.this.saveToJson(TAG, LEADERBOARD_STATE_CITY_FRIENDS_JSON, result, new TypeToken<Leaderboard>() {
                }.getType());
            }
        }
    }

    private class LoadLeaderboardTask implements Runnable {
        final Callback<Leaderboard> callback;

        public LoadLeaderboardTask(Callback<Leaderboard> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            Leaderboard leaderboard = loadFromJson(TAG, LEADERBOARD_STATE_CITY_FRIENDS_JSON, new TypeToken<Leaderboard>() {
            }.getType());
            if (leaderboard != null) {
                BusProvider.getInstance().post(leaderboard);
            }
            // The callback still runs when nothing was cached, receiving null, while the bus gets
            // only a non-null result.
            postToUiThread(callback, leaderboard);
        }
    }

    private class LoadCategoryRankingsTask implements Runnable {
        final Callback<CategoryRankings> callback;

        public LoadCategoryRankingsTask(Callback<CategoryRankings> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            CategoryRankings rankings = loadFromJson(TAG, CATEGORY_RANKINGS_JSON, new TypeToken<CategoryRankings>() {
            }.getType());
            if (rankings != null) {
                BusProvider.getInstance().post(rankings);
            }
            // As for the leaderboard, a null result skips the bus but still reaches the callback.
            postToUiThread(callback, rankings);
        }
    }

    private class GetCategoryRankingsTask extends AppServerAsyncTask<Void, CategoryRankings> {
        public static final String TAG = "GetCategoryRankingsTask";

        GetCategoryRankingsTask(QueuedNetworkCallback<CategoryRankings> queuedNetworkCallback, Model model) {
            super(HttpMethod.GET, "/mobile/v3/get_friend_leaderboard", null, null, new TypeToken<CategoryRankings>() {
                    }.getType(), queuedNetworkCallback, TAG, model);
        }

        @Override
        protected void doInBackgroundStartCallback() {
            addParameter("locale", StringUtils.getLanguage());
        }

        @Override
        protected void doInBackgroundEndCallback(CategoryRankings result) {
            // A failed response leaves the cached rankings in place.
            if (result.isSuccess) {
                LeaderboardManager.this.saveToJson(TAG, CATEGORY_RANKINGS_JSON, result, new TypeToken<CategoryRankings>() {
                }.getType());
            }
        }
    }
}
