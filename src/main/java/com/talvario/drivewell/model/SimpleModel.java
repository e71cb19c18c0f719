/*
 * Implements Model with a fixed set of real services: the context it was given, the app
 * configuration, the shared remote task scheduler and a main-thread handler. Bus registration
 * follows the lifecycle, registering in onStart and unregistering in onStop, so it receives bus
 * events only between those calls. Authentication and network checks defer to the configuration
 * and the system connectivity service. Every manager getter and getModelConfig return null and
 * isForeground is always false, so callers must not rely on managers from this model.
 */
package com.talvario.drivewell.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.common.DateDeserializer;
import com.talvario.drivewell.common.DateSerializer;
import com.talvario.drivewell.common.TimeZoneDeserializer;
import com.talvario.drivewell.common.TimeZoneSerializer;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AppServerErrorCode;
import com.talvario.drivewell.model.types.AppServerErrorCodeDeserializer;
import com.talvario.drivewell.model.types.ModelConfiguration;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class SimpleModel implements Model {

	private static final String TAG = "SimpleModel";

    final Context mContext;
    final Configuration mConfig;
    final RemoteTaskScheduler mRemoteTaskScheduler;
    /**
     * Bound to the main looper, so work posted through getMainHandler runs on the UI thread
     * whatever thread posts it.
     */
    final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public SimpleModel(Context mainActivity) {
		// The given context is kept as is rather than converted to the application context, so
		// this model holds that object for its lifetime.
		mContext = mainActivity;
        mConfig = AppConfiguration.getConfiguration(mContext);
		// Obtained through RemoteTaskScheduler.get, so the model uses that shared scheduler rather
		// than building its own.
		mRemoteTaskScheduler = RemoteTaskScheduler.get(mainActivity);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		CLog.i(TAG, "userID="+mConfig.getUserID());
	}

	@Override
	public void onStart() {
		// Must be balanced by onStop; registering the same object twice with Otto throws.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onStop() {
		BusProvider.getInstance().unregister(this);
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onTrimMemory(int level) {
	}

	@Override
	public Configuration getConfiguration() {
		return mConfig;
	}

	@Override
	public Context getContext() {
		return mContext;
	}


	@Override
	public RemoteTaskScheduler getTaskScheduler() {
		return mRemoteTaskScheduler;
	}

	@Override
	public long getTime() {
		return System.currentTimeMillis();
	}

	@Override
	public void toast(String tag, String msg, int length) {
		CLog.i(tag ,"toast: "+msg);
		Toast.makeText(mContext, msg, length).show();
	}

	@Override
	public boolean isAuthenticated() {
		return mConfig.isAuthenticated();
	}

	@Override
	public boolean isForeground() {
		return false;
	}

	@Override
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Returns false when there is no active network, and also when one exists but is not yet
		// connected.
		return activeNetwork != null && activeNetwork.isConnected();
	}

	@Override
	public Gson getGson() {
		// Builds a new Gson on each call, so callers should keep the instance if they use it
		// repeatedly.
		GsonBuilder json = new GsonBuilder();
		json.registerTypeAdapter(java.util.Date.class, new DateDeserializer());
		// Gson pairs the separately registered serializer and deserializer for the same type, so
		// dates and time zones use custom code in both directions.
		json.registerTypeAdapter(java.util.Date.class, new DateSerializer());
		json.registerTypeAdapter(java.util.TimeZone.class, new TimeZoneDeserializer());
		json.registerTypeAdapter(java.util.TimeZone.class, new TimeZoneSerializer());
		json.registerTypeAdapter(AppServerErrorCode.class, new AppServerErrorCodeDeserializer());
		// Java field names map to lowercase with underscores, for example a field named
		// rewardsBalance reads and writes the JSON key rewards_balance.
		json.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
		return json.create();
	}

	@Override
	public ScoreManager getScoreManager() {
		// Each manager getter here returns null, so callers that use a SimpleModel need a null
		// check before using a manager.
		return null;
	}

	@Override
	public MarketingManager getMarketing() {
		return null;
	}

	@Override
	public AccountManager getAccountManager() {
		return null;
	}

	@Override
	public TelematicsServiceManager getServiceManager() {
		return null;
	}

	@Override
	public DeviceSettingsManager getDeviceSettingsManager() {
		return null;
	}

	@Override
	public SupportManager getSupportManager() {
		return null;
	}

	@Override
	public TripManager getTripManager() {
		return null;
	}

	@Override
	public VehicleTagsManager getVehicleTagsManager() {
		return null;
	}

	@Override
	public VehicleTagsManagerV1 getVehicleTagsManagerV1() {
		return null;
	}

	@Override
	public LeaderboardManager getLeaderboardManager() {
		return null;
	}

	@Override
	public ModelConfiguration getModelConfig() {
		return null;
	}

	@Override
	public FriendManager getFriendManager() {
		return null;
	}

	@Override
	public Handler getMainHandler() {
		return mMainHandler;
	}
}
