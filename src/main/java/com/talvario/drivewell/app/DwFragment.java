/*
 * Supplies the shared base for the app's screens: it inflates the subclass's layout, binds to the
 * hosting DwApp activity and its model in onActivityCreated, and then wires lifecycle side
 * effects. On resume it sets the title and up-arrow state, records the start time and registers on
 * the event bus; on pause it sends the elapsed view time and unregisters. Helpers for text views,
 * toasts, preferences, marketing strings and analytics all go through the activity. The activity
 * fields are set in onActivityCreated, so nearly every helper depends on that having run first.
 */
package com.talvario.drivewell.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.appsee.Appsee;
import com.talvario.drivewell.R;
import com.talvario.drivewell.api.CmtRuntimeException;
import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.datamodel.MockTripManager;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.service.CLog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;
import java.util.Map;

public abstract class DwFragment extends Fragment {

    /**
     * Preference key read in onActivityCreated; when true, analytics hits are dispatched every
     * second instead of at the default period.
     */
    public static final String PREF_FAST_ANALYTIC_REPORTING = "PREF_FAST_ANALYTIC_REPORTING";
    String TAG = "DwFragment";

    protected DwApp mActivity;

    protected Configuration mConfig;
    protected Model mModel;
    /**
     * Layout inflated by onCreateView, so a subclass must set it before the view is created.
     */
    protected int mLayoutResId;
    /**
     * When true, onCreateOptionsMenu inflates the manual record/stop menu and binds its items to
     * onManualRecordClick.
     */
    protected boolean mShowMenuManualRecord = false;
    protected boolean mShowMenuEditTrips = false;

    /**
     * Zero or one of the top-level menu titles marks this fragment as a tab in onResume; any other
     * value is shown as the action bar title.
     */
    protected int mTitleResId = 0;
    /**
     * Set in onResume and subtracted in onPause to get the screen view time.
     */
    protected long mCurrentTime;
    protected Tracker mTracker;
    protected CharSequence mTitle = "";
    protected View mFragmentView;
    public String mAnalyticsTitle;
    /**
     * Guards against registering twice on the bus if onResume runs again without a matching
     * onPause.
     */
    boolean mIsBusRegistered = false;
    /**
     * Only tested for null by onHelpClick.
     */
    String mCoachMarkTag = null;
    /**
     * Per-fragment cache for getCenteredIcon keyed by drawable resource id; entries are never
     * removed, so the padded bitmaps live as long as the fragment.
     */
    Map<Integer, Bitmap> mIconCache = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CLog.v(TAG, "onCreateView");

        // Attached to the container by the framework, not here; mFragmentView is what setTextView
        // and getSwitchValue search.
        mFragmentView = inflater.inflate(mLayoutResId, container, false);
        return mFragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host activity to be a DwApp; mActivity, mModel and mConfig are
        // null until this runs.
        mActivity = (DwApp) getActivity();
        mModel = mActivity.getModel();
        mConfig = mModel.getConfiguration();

        Intent i = mActivity.getIntent();
        // The extra's value must equal its own key, compared without case; anything else,
        // including a missing extra, skips the request.
        if ("com.talvario.extra.REQUEST_GPS_PERMISSION".equalsIgnoreCase(i.getStringExtra("com.talvario.extra.REQUEST_GPS_PERMISSION"))) {
            // Removed from the shared activity intent so a later fragment created on the same
            // intent does not prompt again.
            i.removeExtra("com.talvario.extra.REQUEST_GPS_PERMISSION");
            // Request code 200 is what onRequestPermissionsResult checks for.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 200);
        }

        // Obtain the shared Tracker instance.
        mTracker = mActivity.getTracker();
        // Reads mAnalyticsTitle at this point, so a subclass must have set it already or the
        // screen view goes out without a name.
        mTracker.setScreenName(mAnalyticsTitle);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        if (mActivity.getSharedPreferences().getBoolean(PREF_FAST_ANALYTIC_REPORTING, false)) {
            // fast analytic reporting
            GoogleAnalytics.getInstance(mActivity).setLocalDispatchPeriod(1);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Zero means no title was set, which is handled like a tab screen.
        if (mTitleResId == 0 || mTitleResId == R.string.app_name || mTitleResId == R.string.menu_dashboard || mTitleResId == R.string.menu_trip_list
                || mTitleResId == R.string.menu_leaderboard || mTitleResId == R.string.menu_profile || mTitleResId == R.string.menu_more
                || mTitleResId == R.string.menu_welcome) {
            //this is a tab fragment, reset the fragment title
            DwFragment currFramgent = (DwFragment) getFragmentManager().findFragmentByTag("TabFragment");
            if (currFramgent != null) {
                //change action bar and spinner value based on fragment
                mActivity.setCurrentFragment((DwFragment) getFragmentManager().findFragmentByTag("TabFragment"));
            }
            mActivity.setDisplayHomeAsUpEnabled(false);
        } else {
            // A non-zero id that is not a tab title gives a child screen: its own title, and an up
            // arrow.
            setFragmentTitle(mTitleResId);
            mActivity.setCurrentFragment(this);
            mActivity.setDisplayHomeAsUpEnabled(true);
        }

        // Start of the timed view; onPause reports now minus this value, e.g. resumed at 10,000 ms
        // and paused at 13,500 ms gives 3,500 ms.
        mCurrentTime = System.currentTimeMillis();

        if (mActivity.isAppseeEnabled()) {
            Appsee.startScreen(mAnalyticsTitle);
        }

        if (!mIsBusRegistered) {
            BusProvider.getInstance().register(this);
            mIsBusRegistered = true;
            CLog.d(TAG, "DwFragment bus registered");
        }

    }

    public void resetTitle() {
        setFragmentTitle(mTitleResId);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sent before unregistering, using the start time recorded by the last onResume.
        sendTiming(System.currentTimeMillis() - mCurrentTime, this.getString(R.string.analytics_screen_view_time));

        if (mIsBusRegistered) {
            BusProvider.getInstance().unregister(this);
            mIsBusRegistered = false;
        }
    }

    public Model getModel() {
        return mModel;
    }

    @Override
    public void onRequestPermissionsResult(int requestID, String[] string, int[] resultArr) {
        // Only results for the code 200 request from onActivityCreated are handled; a denial sends
        // nothing.
        if (requestID == 200) {
            if (resultArr.length > 0 && resultArr[0] == PackageManager.PERMISSION_GRANTED) {
                CLog.v(TAG, "onRequestPermissionsResult broadcast ACTION_GPS_PERMISSION_GRANTED");
                Intent intent = new Intent("com.talvario.action.ACTION_GPS_PERMISSION_GRANTED");
                // Other components learn of the grant through a local broadcast rather than a
                // direct call.
                LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
            }
        }
    }


    protected void setFragmentTitle(int resId) {
        // Zero is skipped, so the current title stays.
        if (resId != 0) {
            mActivity.setActionBarTitle(this.getString(resId));
        }
    }

    protected void setFragmentTitle(String title) {
        mActivity.setActionBarTitle(title);
    }

    protected void setTextView(int resId_textView, int resId_text) {
        setTextView(resId_textView, this.getString(resId_text));
    }

    protected void setTextView(int resId_textView, String value) {
        // Null text, a missing view or an unknown id each log and return without changing
        // anything.
        if (value == null) {
            CLog.d(TAG, "value is null");
            return;
        }
        if (mFragmentView == null) {
            CLog.w(TAG, "fragmentView is null");
            return;
        }

        TextView tv = (TextView) mFragmentView.findViewById(resId_textView);
        if (tv == null) {
            CLog.d(TAG, "View is null");
            return;
        }

        tv.setText(value);
    }

    public boolean getSwitchValue(int resId_switch) {
        Switch s = (Switch) mFragmentView.findViewById(resId_switch);
        // An id missing from the layout reads as unchecked.
        if (s == null) {
            return false;
        } else {
            return s.isChecked();
        }
    }

    protected void toast(String tag, int resId, int duration) {
        toast(tag, this.getString(resId), duration);
    }

    protected void toast(String tag, String msg, int duration) {
        // Logs under the caller's tag even when the toast is not shown.
        CLog.i(tag, "toast: " + msg);

        // getActivity returns null once detached, so the toast is skipped then.
        if (!isAdded()) {
            CLog.w(TAG, "toast: no activity");
            return;
        }

        Toast t = Toast.makeText(getActivity(), msg, duration);
        t.show();
    }

    public void hideSoftKeyboard() {
        mActivity.hideSoftKeyboard();
    }


    public Bitmap getCenteredIcon(int resId) {
        // draws the icon at the top of a bitmap twice its height, cached per resource
        if (!mIconCache.containsKey(resId)) {
            Bitmap bm = BitmapFactory.decodeResource(getResources(), resId);
            // For a 48x48 icon the result is 48x96; the new bitmap starts transparent, so the
            // lower half stays empty.
            Bitmap bm2 = Bitmap.createBitmap(bm.getWidth(), bm.getHeight() * 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm2);
            canvas.drawBitmap(bm, 0, 0, null);
            mIconCache.put(resId, bm2);
        }
        return mIconCache.get(resId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    protected void onSyncClick() {
        userRequestedSync();
    }

    protected void userRequestedSync() {
        // Default does nothing; a subclass overrides it to sync when the user asks.
        CLog.v(TAG, "userRequestedSync not implemented");
    }


    protected void onHelpClick() {
        if (mCoachMarkTag != null) {
            CLog.w(TAG, "Shoud show coach mark tag");
        } else {
            CLog.w(TAG, "Help shown with null coach mark tag");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        CLog.v(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);

        // Clears items already added by the activity or other fragments so only this fragment's
        // menu shows.
        menu.clear();
        if (mShowMenuManualRecord) {
            inflater.inflate(R.menu.menu_manual_record, menu);
            // Click listeners, as subclasses take every item in onOptionsItemSelected
            for (final boolean start : new boolean[] {true, false}) {
                // true binds the record item and false the stop item; the final loop variable is
                // captured by each listener.
                menu.findItem(start ? R.id.menu_manual_record : R.id.menu_manual_stop)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                onManualRecordClick(start);
                                // Returning true consumes the click, so onOptionsItemSelected is
                                // not called for these items.
                                return true;
                            }
                        });
            }
        }
    }

    /**
     * Starts or stops a trip by hand; MockTripManager checks that its developer setting allows it
     * and that the service runs, and the service is started when it doesn't.
     */
    private void onManualRecordClick(boolean start) {
        MockTripManager trips = MockTripManager.get(mActivity);
        try {
            if (start) {
                trips.startDriveManually(null);
            } else {
                trips.stopDriveManually();
            }
        } catch (CmtRuntimeException e) {
            // The exception message is shown to the user, and the service is started if it is not
            // running so a later tap can succeed.
            CmtService.toast(mActivity, e.getMessage(), false);
            if (!CmtService.isRunning()) {
                trips.startService();
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
    }

    /**
     * @param caller string tag for logging
     */
    public void putSharedPreference(String key, boolean value, String caller) {
        // apply writes asynchronously, so a read right after sees the new value in memory but the
        // disk write may still be pending.
        SharedPreferences prefs = mActivity.getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
        CLog.v(caller, "put k=" + key + " v=" + value);
    }

    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network yields null, which counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    protected String getMarketingString(String id, int resId_defaultString) {
        // Marketing text for the id takes precedence; without a match the bundled default string
        // is returned.
        MarketingMaterial material = mModel.getMarketing().resolve(id);
        if (material != null) {
            return material.text;
        } else {
            return getString(resId_defaultString);
        }
    }

    public void buttonPressAnalytics(String scope) {
        // Category defaults to the screen's analytics title and the value to 0.
        buttonPressAnalytics(mAnalyticsTitle, scope, 0);
    }

    protected void buttonPressAnalytics(String scope, int value) {
        buttonPressAnalytics(mAnalyticsTitle, scope, value);
    }

    /*
     * Button press helper - used by buttons for button press specific event logging
     */
    public void buttonPressAnalytics(String categoryString, String scope, int value) {
        // getString needs an attached fragment, so every analytics helper checks isAdded first and
        // drops the event otherwise.
        if (isAdded()) {
            sendAnalyticsResolved(categoryString, scope, getString(R.string.analytics_actionlabel_button_press), value);
        }
    }

    /*
     * Useful helper - generic action logging
     */
    protected void logActionAnalytics(String categoryString) {
        if (isAdded()) {
            // Passes the action label in the scope position and leaves the action string null.
            sendAnalyticsResolved(categoryString, getString(R.string.analytics_actionlabel_action), null, 0);
        }
    }

    /*
     * Useful helper - generic result logging
     */
    protected void logResultAnalytics(String categoryString) {
        if (isAdded()) {
            sendAnalyticsResolved(categoryString, getString(R.string.analytics_action_result), null, 0);
        }
    }

    /*
     * Useful helper - generic result logging with result value
     */
    public void logResultAnalytics(String scope, String categoryString, int value) {
        if (isAdded()) {
            sendAnalyticsResolved(categoryString, scope, getString(R.string.analytics_action_result), value);
        }
    }

    protected void logResultAnalytics(String categoryString, int value) {
        if (isAdded()) {
            // Same as the single-argument form but with a value, e.g. a count of results.
            sendAnalyticsResolved(categoryString, getString(R.string.analytics_action_result), null, value);
        }
    }

    /*
     * Helper method to log an analytics event
     */
    public void sendAnalytics(int category, int action, String label, int value) {
        if (isAdded()) {
            mActivity.sendAnalytics(category, action, label, value);
        }
    }

    public void sendAnalyticsResolved(String categoryString, String scope, String actionString, int value) {
        if (isAdded()) {
            mActivity.sendAnalyticsResolved(categoryString, scope, actionString, value);
        }
    }

    private void sendTiming(long elapsedTime, String name) {
        // Reported under this screen's analytics title, in milliseconds.
        mActivity.sendTiming(mAnalyticsTitle, elapsedTime, name);
    }

    protected Bundle getProfileBundle(Profile myProfile, String nextPageName) {
        // The receiving screen must read the same "profile" and "nextPageName" keys; the profile
        // is stored as a Parcelable.
        Bundle bundle = new Bundle();
        bundle.putParcelable("profile", myProfile);
        bundle.putString("nextPageName", nextPageName);
        return bundle;
    }

    /**
     * subclasses should return true if they processed the back press
     */
    public boolean onBackPressed() {
        // false means the press was not consumed and the default back handling goes on.
        return false;
    }

}
