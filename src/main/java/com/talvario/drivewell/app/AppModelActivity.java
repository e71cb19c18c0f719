/*
 * Base activity that gives subclasses the app model, shared preferences, analytics and screenshot
 * sharing. onCreate prepares AppPrefs and a process-wide Google Analytics tracker. It starts
 * Appsee only when a resource flag allows it and the model reports release mode. Analytics events
 * go to the tracker and, when Appsee is enabled, to Appsee too. Sharing draws a view into a
 * bitmap, writes it as a PNG under the cache directory and sends its FileProvider URI through a
 * chooser.
 */
package com.talvario.drivewell.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.appsee.Appsee;
import com.talvario.drivewell.R;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.service.CLog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class AppModelActivity extends AppCompatActivity {

    protected static final String PREF_SHOW_MILES = "show_miles_preference";
    public boolean mIsAppSeeEnabled = false;
    public static final String TAG = "AppModelActivity";

    public Profile mProfile;

    /**
     * Static so every activity shares one tracker; it is created lazily by getTracker(Context).
     */
    protected static Tracker sTracker;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called with a context before the no-argument AppPrefs.get() that the preference getters
        // below use.
        AppPrefs.get(this);

        // set up the analytics tracker
        getTracker();

        if (getResources().getBoolean(R.bool.enableAppseeTracking)) {
            // Even with the resource flag on, Appsee starts only in release mode.
            mIsAppSeeEnabled = getModel().getConfiguration().isReleaseMode();
            if (mIsAppSeeEnabled) {
                CLog.v(TAG, "AppSee enabled");
                Appsee.start(getString(R.string.appsee_api_key));
            }

        }
    }

    public Model getModel() {
        return ((DwApplication) getApplication()).getModel();
    }

    public boolean isMilesPreferred() {
        // Returns false when the preference has never been set.
        return AppPrefs.get().getBoolean(PREF_SHOW_MILES, false);
    }

    public SharedPreferences getSharedPreferences() {
        return AppPrefs.get();
    }

    public boolean isAppseeEnabled() {
        return mIsAppSeeEnabled;
    }

    public void sendAnalytics(int resCategory, int resAction, String label, int resValue) {
        sendAnalyticsResolved(getString(resCategory), getString(resAction), label, resValue);
    }

    public void sendAnalyticsResolved(String category, String action,
                                      String label, int value) {
    	// Uses sTracker as created in onCreate; category, action, label and value go out as a
    	// single event hit.
    	sTracker.send(new HitBuilders.EventBuilder()
    							.setCategory(category)
    							.setAction(action)
    							.setLabel(label)
    							.setValue(value)
    							.build());
    	if (isAppseeEnabled()) {
            // Appsee receives only the action name, not the category, label or value.
            Appsee.addEvent(action);
        }

    }

    public void setActionBarTitle(CharSequence title) {
        getSupportActionBar().setTitle(title);
    }


	/**
	 * Synchronized so concurrent first calls build a single tracker, and built from the
	 * application context so the static field holds no activity; if newTracker returns null,
	 * sTracker stays null and the next call tries again.
	 */
	public static synchronized Tracker getTracker(Context context) {

		if (sTracker == null) {
			Context appContext = context.getApplicationContext();

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(appContext);
			// Dry run off means hits are actually sent.
			analytics.setDryRun(false);
			analytics.getLogger().setLogLevel(1);
            Log.i(TAG, "Logging Release Analytics");
			Tracker t = null;
			t = analytics.newTracker(appContext.getString(R.string.google_analytics_id));
			if (t != null) {
				t.enableExceptionReporting(true);
			}


			sTracker = t;
		}
		return sTracker;
	}

    public Tracker getTracker() {
		return getTracker(this);
	}


    public Bitmap takeViewScreenshot(View v) {
        CLog.v(TAG, "Taking Screenshot");
        // The bitmap takes the view's current size, so a view not yet laid out has zero width or
        // height and createBitmap throws.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        v.draw(c);
        return b;

    }

    public void share(String title, String subject, String message, Bitmap imageToShare) {

        // A failed save returns null and sharing is abandoned without notice.
        Uri imageUri = saveScreenshot(imageToShare);
        if (imageUri == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction("android.intent.action.SEND");
        // Grants the receiving app read access to the FileProvider URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Text extra is the message, a newline, then the subject.
        intent.putExtra("android.intent.extra.TEXT", message + "\n" + subject);
        intent.setType(getContentResolver().getType(imageUri));
        intent.putExtra("android.intent.extra.STREAM", imageUri);
        startActivity(Intent.createChooser(intent, title));

    }

    public boolean isShareEnabled() {
        return getResources().getBoolean(R.bool.share_enabled);
    }

    public Uri saveScreenshot(Bitmap bmp) {
        FileOutputStream picture = null;
        File file;
        try {

            File imageDir = new File(getCacheDir(), "images");
            imageDir.mkdirs();

            // TODO: probably not good enough.
            Calendar c = Calendar.getInstance();
            // The name joins year, day of month, 12-hour hour, minute and second without padding
            // or separators; a later save under the same name overwrites the earlier file.
            String date = "screenshot_" + c.get(Calendar.YEAR) + c.get(Calendar.DATE) +
                    c.get(Calendar.HOUR) + c.get(Calendar.MINUTE) + c.get(Calendar.SECOND);
            file = new File(imageDir, date + ".png");
            picture = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, picture);

        } catch (Exception e) {
            CLog.e(TAG, e.toString());
            // Any failure while creating the folder, opening the stream or compressing yields
            // null.
            return null;
        } finally {
            CLog.v(TAG, "Screenshot saved");
            if (picture != null) {
                try {
                    picture.close();
                } catch (IOException e) {
                    CLog.e(TAG, e.toString());
                }
            }
        }

        // getUriForFile throws if no provider with this authority exposes the images cache folder.
        return FileProvider.getUriForFile(this, getPackageName() + ".sharefileprovider", file);
    }

}
