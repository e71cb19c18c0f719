/*
 * Process-wide setup. In onCreate it starts crash reporting, initialises CmtService, opens the
 * private preferences and builds the AppModel from resource-driven model and service
 * configurations. It also registers activity callbacks that map the app's activity lifecycle onto
 * the model's lifecycle, and installs a default HTTPS socket factory. getModel and
 * getSharedPreferences hand out state created in onCreate.
 */
package com.talvario.drivewell.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.api.ServiceConfiguration;
import com.talvario.drivewell.api.TripSummary;
import com.talvario.drivewell.model.AppModel;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.types.BatteryState;
import com.talvario.drivewell.model.types.ModelConfiguration;
import com.talvario.drivewell.model.types.TagStateChange;
import com.talvario.drivewell.model.types.TelematicsServiceListener;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class DwApplication extends MultiDexApplication {

    public final static String APP_PREFS_KEY ="UI_prefs";
    private SharedPreferences mPrefs;
    private Model mModel;
	private static final String TAG = "DwApplication";
	boolean mIsAuthenticated =false;

    private Context mContext;

    @Override
	public void onCreate() {
        super.onCreate();
        // Crash reporting is set up first, so failures in the rest of this setup can be reported.
        initializeCrashlytics();
        CmtService.init(this,"DwApplication");

        // Assigned before the model is built because DwServiceConfiguration reads mContext when
        // producing component names.
        mContext =this;
        mPrefs = getSharedPreferences(APP_PREFS_KEY, Activity.MODE_PRIVATE);

		mModel = new AppModel(getApplicationContext(),getModelConfiguration(),getServiceConfiguration());

		// A snapshot taken once at startup; nothing here updates it later.
		mIsAuthenticated = getModel().isAuthenticated();

		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			int liveActivityCount=0;
			int fgActivityCount=0;

			private void log(String msg) {
				CLog.v(TAG,msg+" live="+liveActivityCount+" fg="+fgActivityCount);
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				// liveActivityCount counts created-but-not-destroyed activities. Example: A
				// created (0→1) calls model onCreate and onStart; B created (1→2) calls nothing. A
				// destroyed (2→1) calls nothing; B destroyed (1→0) calls onStop and onDestroy.
				if (liveActivityCount==0) {
					mModel.onCreate(null);
                    mModel.onStart();
				}
				liveActivityCount++;
				log("onActivityCreated");
			}
			@Override
			public void onActivityStarted(Activity activity) {
			}
			@Override
			public void onActivityResumed(Activity activity) {
				// fgActivityCount counts resumed-but-not-paused activities. When switching from A
				// to B, A pauses first (1→0, model onPause) and B then resumes (0→1, model
				// onResume), so the model briefly pauses between screens.
				if (fgActivityCount==0) {
					mModel.onResume();
				}
				fgActivityCount++;
				log("onActivityResumed");
			}
			@Override
			public void onActivityStopped(Activity activity) {
			}
			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
			@Override
			public void onActivityPaused(Activity activity) {
				fgActivityCount--;
				if (fgActivityCount==0) {
					mModel.onPause();
				}
				log("onActivityPaused");
			}
			@Override
			public void onActivityDestroyed(Activity activity) {
				liveActivityCount--;
				if (liveActivityCount==0) {
					mModel.onStop();
					mModel.onDestroy();
				}
				log("onActivityDestroyed");
			}
		});

		// Sets the default for HttpsURLConnection instances created afterwards in this process.
		// The handshake timeout is 1*60*1000 = 60000 ms, and the session cache lets TLS sessions
		// be reused across connections.
		HttpsURLConnection.setDefaultSSLSocketFactory(SSLCertificateSocketFactory.getDefault(1 * 60 * 1000,new SSLSessionCache(getApplicationContext())));

        AppConfiguration.getConfiguration(this).enableVerboseLogcat(false);


	}

	public boolean isReleaseMode() {
		// Only the exact resource value "release" counts as release mode; any other string is
		// treated as non-release.
		return getString(R.string.cmt_release_mode).equals("release");
	}

	protected ModelConfiguration getModelConfiguration() {
		ModelConfiguration modelConfiguration = new ModelConfiguration();
		Resources r = getResources();
		modelConfiguration
			.setServiceClass(getServiceClass())
			.setSendUsersInitialLocation(r.getBoolean(R.bool.sendUsersInitialLocation))
			.setEnableAddFriends(r.getBoolean(R.bool.enableAddFriends));

		// The logging listener is attached only in non-release builds.
		if (!isReleaseMode()) {
			modelConfiguration.setListener(new SimpleTelematicsServiceListener());
		}

		return modelConfiguration;
	}


	/**
	 * An inner class, so its methods read resources and mContext from the enclosing application.
	 */
	class DwServiceConfiguration extends ServiceConfiguration {
		//config data that is scoped to the service, e.g. server endpoint, service notification receiver

		@Override
		public String getEndpoint() {
			return getString(R.string.cmt_endpoint);
		}

		@Override
		public String getCmtApiKey() {
			return null;
		}

		@Override
		public boolean isReleaseMode() {
			return getString(R.string.cmt_release_mode).equals("release");
		}

		@Override
		public ComponentName getTripRecordingService() {
			// Built from getServiceClass, so overriding that method changes both this component
			// and the model configuration's service class.
			return new ComponentName(mContext,getServiceClass().getName());
		}

		@Override
		public ComponentName getAnomalyReceiver() {
			return new ComponentName(mContext, ServiceNotificationReceiver.class);
		}

	}

	protected ServiceConfiguration getServiceConfiguration() {

		return new DwServiceConfiguration();

	}


    public Class getServiceClass() {
        return DwService.class; // subclass if you are overriding an existing function
    }

    private void initializeCrashlytics() {
        Fabric.with(this, new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().disabled(false).build())
                .build());
        Log.v("DwApplication", "initialized crashlytics");
    }


    /**
     * Only logs each telematics event through CLog.
     */
    class SimpleTelematicsServiceListener implements TelematicsServiceListener {
		@Override
		public void onRecordingLevelChanged(RecordingLevel pin) {
			CLog.v(TAG, "onRecordingLevelChanged " + pin);
		}

		@Override
		public void onTagStateChange(TagStateChange pin) {
			CLog.v(TAG, "onTagStateChange " + pin);
		}

		@Override
		public void onTripListChanged(List<TripSummary> pin) {
			CLog.v(TAG, "onTripListChanged " + pin);
		}

		@Override
		public void onBatteryStateChange(BatteryState pin) {
			CLog.v(TAG, "onBatteryStateChange " + pin);
		}
	}

    public Model getModel() {
        return mModel;
    }

    public SharedPreferences getSharedPreferences() {
        return mPrefs;
    }

}
