/*
 * Gives each manager access to its sibling managers, the remote task scheduler, the platform
 * context, Gson, a clock and configuration, and carries the activity lifecycle callbacks.
 */
package com.talvario.drivewell.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.model.types.ModelConfiguration;
import com.google.gson.Gson;

public interface Model {
    RemoteTaskScheduler getTaskScheduler();
    AccountManager getAccountManager();
    DeviceSettingsManager getDeviceSettingsManager();
    TripManager getTripManager();
    LeaderboardManager getLeaderboardManager();
    ScoreManager getScoreManager();
    FriendManager getFriendManager();
    VehicleTagsManager getVehicleTagsManager();
    @Deprecated
    VehicleTagsManagerV1 getVehicleTagsManagerV1();

    MarketingManager getMarketing();
    SupportManager getSupportManager();

    Context getContext();
    boolean isNetworkAvailable();

    /**
     * MarketingManager checks this in onStart before fetching target view contents.
     */
    boolean isAuthenticated();

    Gson getGson();

    /**
     * Refresh times are stored from this clock and compared against REFRESH_PERIOD, so both must
     * use milliseconds.
     */
    long getTime();

    boolean isForeground();

    /**
     * Its app version is stored beside refresh times so that a version change forces a refetch.
     */
    Configuration getConfiguration();

    ModelConfiguration getModelConfig();

    void toast(String title, String body, int duration);

    void onCreate(Bundle savedInstanceState);
    void onStart();
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();
    void onTrimMemory(int level);

    void onSaveInstanceState(Bundle savedInstanceState);

    TelematicsServiceManager getServiceManager();

    Handler getMainHandler();
}
