/*
 * Keeps server-sent marketing materials in memory and in a private preferences file, and answers
 * lookups by key with locale fallbacks. onStart schedules a fetch when the stored refresh time is
 * over three days old or the app version changed, and meanwhile reads the cached copy on a
 * background thread. A fetch also runs on authentication, and on reconnect or a later resume when
 * nothing is in memory. Fetched materials are written to preferences, then swapped into mMaterials
 * under the manager's monitor, where mFetchCount lets LoadTask drop an older cached copy. Target
 * view contents are fetched separately, stored as raw JSON and parsed on each lookup.
 */
package com.talvario.drivewell.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Badge;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.model.types.MarketingMaterials;
import com.talvario.drivewell.model.types.NetworkStateChange;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.model.types.TargetViewContentsResponse;
import com.talvario.drivewell.service.CLog;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Type;
import java.util.Locale;
import java.util.Map;

// provides manager level isolation of API & Json for Marketing Materials
// provides materials.resolve(key)
public class MarketingManager extends AbstractManager {
	private static final String TAG = "MarketingManager";

	/**
	 * The same key names the legacy entry in the general prefs, read only during migration, and
	 * the entry in PREFS_FILE.
	 */
	private static final String MARKETING_MATERIALS_JSON = "com.talvario.drivewell.MARKETING_MATERIALS_JSON";
	private static final String TARGET_VIEW_CONTENTS_JSON = "com.talvario.drivewell.TARGET_VIEW_CONTENTS_JSON";
	/**
	 * Holds the last successful fetch time; saveRefreshTime also stores the app version under this
	 * key plus "_VERSION".
	 */
	private static final String MARKETING_MATERIALS_REMOTE_REFRESH_TIME = "com.talvario.drivewell.MARKETING_MATERIALS_REMOTE_REFRESH_TIME";

	// three days in milliseconds
	private final long REFRESH_PERIOD = 259200000L;
	private static final String PREFS_FILE = "marketing_manager_prefs";

	/**
	 * Lets the first resume be skipped, since onStart has already called pull and load by then.
	 */
	private int mResumeCount = 0;

	/**
	 * Written by fetch and load threads and read by resolve, always under the manager's monitor.
	 */
	private MarketingMaterials mMaterials;

	// Counts fetched materials put in memory; LoadTask keeps its cached copy only when none came
	// in while it read.
	private int mFetchCount = 0;

	/**
	 * Migration runs synchronously here, before any load or pull can read PREFS_FILE.
	 */
	MarketingManager(Model model) {
		super(model);
		moveToPrivateSharedPrefs();
	}

	void load() {
		// load the cached materials on a background thread
		new Thread(new LoadTask()).start();
	}

	@Override
	void onStart() {
		super.onStart();

		pull();
		// Both run concurrently; LoadTask's count check keeps a slower cache read from overwriting
		// a fetch result.
		load(); // load whatever we have cached while we wait for pull to complete
		if(mModel.isAuthenticated()) {
			pullTargetViewContents(Delay.NONE,null);
		}
	}

	@Subscribe
	public void onAuthStateChange(AuthStateChange newState) {
		switch(newState) {
			case AUTHENTICATED:
				pullTargetViewContents(Delay.NONE, null);
				break;
			default:
				break;
		}
	}

	// on every resume after the first, make sure we have data
	void onResume() {
		mResumeCount++;
		if (mResumeCount == 1) {
			return;
		}

		// Any resume after the first forces a fetch only while nothing is in memory.
		if (mMaterials == null) {
			CLog.w(TAG, "materials is null, forcing");
			GetMarketingMaterialsTask task = new GetMarketingMaterialsTask(mModel);
			mModel.getTaskScheduler().runTask(task, Delay.NONE, null);
		}
	}

	void pull() {
		boolean refreshNecessary = isRefreshNecessary(TAG, MARKETING_MATERIALS_REMOTE_REFRESH_TIME, REFRESH_PERIOD);
		if (refreshNecessary) {
			GetMarketingMaterialsTask task = new GetMarketingMaterialsTask(mModel);
			mModel.getTaskScheduler().runTask(task, Delay.OK, null);
		}
	}

	@Subscribe
	public void onNetworkStateChanged(NetworkStateChange newState) {
		// retry the pull if we still have no materials once connected
		if (newState == NetworkStateChange.CONNECTED && mMaterials == null) {
			GetMarketingMaterialsTask task = new GetMarketingMaterialsTask(mModel);
			mModel.getTaskScheduler().runTask(task, Delay.NONE, null);
		}
	}

	public void pullTargetViewContents(Delay priority, QueuedNetworkCallback callback) {
		GetTargetViewContentsTask task = new GetTargetViewContentsTask(callback, mModel);
		// The callback goes both to the task and to the scheduler, and the caller picks the
		// priority.
		mModel.getTaskScheduler().runTask(task, priority, callback);
	}

	private void moveToPrivateSharedPrefs() {
		SharedPreferences genPrefs = Sp.get(getModel().getContext());
		// The old key is removed even when deserialisation fails, so a value is migrated at most
		// once.
		if (genPrefs.contains(MARKETING_MATERIALS_JSON)) {
			Type typeOfT = new TypeToken<MarketingMaterials>() {}.getType();
			MarketingMaterials materials = (MarketingMaterials) loadFromJson(TAG, MARKETING_MATERIALS_JSON, typeOfT);
			if (materials != null) {
				CLog.i(TAG, "migrating marketing materials");
				SharedPreferences.Editor editor = getPrefs().edit();
				saveToJson(TAG, editor, MARKETING_MATERIALS_JSON, materials, typeOfT);
				editor.apply();
			} else {
				CLog.w(TAG, "migrating marketing materials: failed to deserialize");
			}
			// delete the old one
			genPrefs.edit().remove(MARKETING_MATERIALS_JSON).apply();
		}
	}

	private SharedPreferences getPrefs() {
		return getModel().getContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * With nothing in memory there is nothing to persist, so it only warns.
	 */
	protected void localSaveAfterDeregister() {
		if (mMaterials != null) {
			Type typeOfT = new TypeToken<MarketingMaterials>() {}.getType();
			saveToJson(TAG, MARKETING_MATERIALS_JSON, mMaterials, typeOfT);
		}
		else {
			CLog.w(TAG, "localSaveAfterDeregister failed");
		}
	}

	class GetMarketingMaterialsTask extends AppServerAsyncTask<Void,MarketingMaterials> {
		public static final String TAG = "GetMarketingMaterialsTask";
		public GetMarketingMaterialsTask(Model model) {
			super(AppServerAsyncTask.HttpMethod.GET, "/mobile/v3/get_marketing_materials", null, null, new TypeToken<MarketingMaterials>(){}.getType(), null, TAG, model);
		}

		@Override
		protected void doInBackgroundEndCallback(MarketingMaterials response) {
			// On failure neither the cache nor the refresh time changes, so the next pull still
			// finds a refresh necessary.
			if (response.isSuccess) {
				// save to shared prefs
				SharedPreferences.Editor editor = getPrefs().edit();
				Type typeOfT = new TypeToken<MarketingMaterials>() {}.getType();
				saveToJson(TAG, editor, MARKETING_MATERIALS_JSON, response, typeOfT);
				editor.apply();
				// Saved after the JSON, so a recorded refresh time follows a written cache.
				saveRefreshTime(TAG,MARKETING_MATERIALS_REMOTE_REFRESH_TIME);

				// keep the fresh materials in memory
				synchronized (MarketingManager.this) {
					mMaterials = response;
					// Bumped in the same lock as the swap, so LoadTask sees the change before
					// deciding to keep its copy.
					mFetchCount++;
				}
			}
		}
	}

	class GetTargetViewContentsTask extends AppServerAsyncTask<Void,TargetViewContentsResponse> {
		public static final String TAG = "GetTargetViewContentsTask";
		public GetTargetViewContentsTask(QueuedNetworkCallback callback, Model model) {
			super(AppServerAsyncTask.HttpMethod.GET, "/mobile/v3/get_target_view_contents", null, null, new TypeToken<TargetViewContentsResponse>(){}.getType(), callback, TAG, model);
		}

		@Override
		protected void doInBackgroundEndCallback(TargetViewContentsResponse response) {
			if (response.isSuccess) {
				// save to shared prefs
				SharedPreferences.Editor editor = Sp.get().edit();
				// Stored unparsed; getTargetViewContent parses it as a string map on every call.
				editor.putString(TARGET_VIEW_CONTENTS_JSON, response.rawBody);
				editor.apply();
			}
		}
	}

	class LoadTask implements Runnable {
		@Override
		public void run() {
			// A fetch that ends while the cache is read has put fresher materials in memory, so
			// the copy read here is kept only when no fetch ended meanwhile.
			int fetchCount;
			synchronized (MarketingManager.this) {
				// Taken before the read starts, so any fetch finishing during the read changes the
				// count.
				fetchCount = mFetchCount;
			}
			Type typeOfT = new TypeToken<MarketingMaterials>() {}.getType();
			MarketingMaterials materials = (MarketingMaterials) loadFromJson(TAG, getPrefs(), MARKETING_MATERIALS_JSON, typeOfT);
			if (materials != null) {
				synchronized (MarketingManager.this) {
					// Example: the snapshot is 0, a fetch ends and sets the count to 1, and the
					// cached copy is discarded because 0 differs from 1.
					if (fetchCount == mFetchCount) {
						mMaterials = materials;
					}
				}
			} else {
				CLog.w(TAG, "null materials");
			}
		}
	}

	// returns null if nothing matches
	public MarketingMaterial resolve(String key) {
		MarketingMaterials materials;
		// Only the reference is read under the lock; the lookups below use this snapshot outside
		// it.
		synchronized (this) {
			// make a local reference so if load/save can swap reference to mMaterials
			// and we still have a copy of the old reference locally
			materials = mMaterials;
			if (materials == null) {
				return null;
			}
		}

		// Example: key "PROMO" with locale en_US tries "PROMO.en_US", then "PROMO.en", then plain
		// "PROMO".
		Locale locale = Locale.getDefault();
		if(locale != null) {
			String entry_key;
			String language = locale.getLanguage();
			entry_key = key+"."+locale.toString();
			if (materials.materials.containsKey(entry_key)) {
				key = entry_key;
			} else {
				entry_key = key+"."+language;
				if (materials.materials.containsKey(entry_key)) {
					key = entry_key;
				}
			}
		}

		MarketingMaterial material = materials.materials.get(key);
		return material;
	}

	// convenience method to fill in summary, achievedUrl and title
	// returns null if nothing matches
	public Badge fill(Badge badge) {
		if (badge == null) {
			return null;
		}
		// A null from any lookup throws here and the method returns null, though fields set before
		// it stay set on the badge.
		try {
			badge.summary = resolve("BADGE_SUMMARY_"+badge.handle).text;
			badge.achievedUrl = resolve("BADGE_ACHIEVED_ICON_"+badge.handle).url;
			badge.title = resolve("BADGE_TITLE_"+badge.handle).text;
		} catch (NullPointerException e) {
			CLog.e(TAG, "badge fill "+e);
			return null;
		}
		return badge;
	}

	// returns null if no match
	public String getTargetViewContent(String key) {

		Type typeOfT = new TypeToken<Map<String,String>>() {}.getType();
		// The stored JSON is parsed again on each call.
		Map<String, String> materials = (Map<String, String>) loadFromJson(TAG, TARGET_VIEW_CONTENTS_JSON, typeOfT);
		if (materials == null) {
			CLog.e(TAG,"TargetViewContents is null");
			return null;
		}
		if (!materials.containsKey(key)) {
			CLog.e(TAG,"TargetViewContents missing key "+key);
			return null;
		}

		return materials.get(key);
	}

	boolean isRefreshNecessary(String tag, String prefKey, long refreshPeriod) {
		SharedPreferences prefs = getPrefs();
		// A missing time reads as 0, which always counts as needing a refresh.
		long lastRefresh = prefs.getLong(prefKey, 0);
		long curTime = mModel.getTime();

		// check version is the right one as well
		boolean oldVersion = false;
		String prevAppVersion = prefs.getString(prefKey + "_VERSION", null);
		if (prevAppVersion != null) {
			String currAppVersion = mModel.getConfiguration().getAppVersion();
			oldVersion = !prevAppVersion.equals(currAppVersion);
			if(oldVersion) {
				CLog.i(tag,"isRefreshNecessary: version change old="+prevAppVersion+" new="+currAppVersion);
			}
		} else {
			// A missing stored version counts as changed, so a value never stamped by
			// saveRefreshTime forces a refresh.
			oldVersion = true;
		}

		// Example: with a period of 259200000, a refresh at now minus 259200001 is older than the
		// cutoff, so this returns true.
		return (lastRefresh <= 0) || (lastRefresh < curTime - refreshPeriod) || oldVersion;
	}

	void saveRefreshTime(String tag, String prefKey) {
		SharedPreferences.Editor editor = getPrefs().edit();
		// Version and time are written in one edit, so both describe the same fetch.
		editor.putString(prefKey + "_VERSION", mModel.getConfiguration().getAppVersion());
		editor.putLong(prefKey, mModel.getTime());
		editor.apply();
	}
}
