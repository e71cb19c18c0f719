package com.talvario.drivewell.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.TripAdapter;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.push.NotificationHelper;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Badge;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.DarkModeTreatments;
import com.talvario.drivewell.widgets.SocialFeatures;
import com.google.android.gms.analytics.HitBuilders;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main activity. Every screen is a fragment in its one container: the welcome screen for a new
 * user, the trial-expired screen once the trial has ended, and otherwise the tabs. A screen is
 * found by its tag, the name of its class in this package, after the app module's overrides.
 */
public class DwApp extends TabActivity {
    public static final String TAG = "DwApp";

    /**
     * Star ratings (0 to 5) up to these values show with the low and the medium rating bars.
     */
    public static final float RATING_LOW = 2.5f;
    public static final float RATING_MEDIUM = 3.5f;

    /**
     * Set when the user skips the prompt to enable a tag, for this run of the app.
     */
    public static boolean SKIP_ENABLE_TAG_PROMPT = false;

    private static final String WELCOME_TAG = "WelcomeFragment";
    private static final String TRIAL_EXPIRED_TAG = "TrialExpiredFragment";
    /**
     * The tab pages, in the order TabFragment adds them. Showing one of them selects its tab.
     */
    private static final List<String> TAB_PAGES = Arrays.asList("DashboardFragment", "TripListFragment",
            "VariableLeaderboardFragment", "ProfileFragment", "MoreFragment");
    /**
     * Start screens: nothing stays beneath them.
     */
    private static final List<String> ROOT_TAGS = Arrays.asList(TabFragment.TAG, WELCOME_TAG, TRIAL_EXPIRED_TAG);

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SocialFeatures mSocialFeatures;
    private TripAdapter mTripAdapter;
    private DwFragment mCurrentFragment;
    private boolean mIsForeground = false;
    /**
     * Otto finds subscribers on the registered object's own class only, so a subclass of this
     * activity registers this object.
     */
    private final Subscriber mSubscriber = new Subscriber();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        PassThroughManager.get(getModel());

        mSocialFeatures = new SocialFeatures(this);
        mSocialFeatures.onCreate();

        // a re-created activity gets its fragments back from the saved state
        if (savedInstanceState == null) {
            showStartFragment();
            showTargetView(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showTargetView(intent);
    }

    /**
     * A push notification's tap names the screen it leads to (its target view), shown over the
     * tabs of a user who is in.
     */
    private void showTargetView(Intent intent) {
        String target = intent.getStringExtra(NotificationHelper.EXTRA_TARGET_VIEW);
        if (target != null && isAuthenticated() && !isTrialExpired()) {
            showFragment(target);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mSocialFeatures.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsForeground = true;
        BusProvider.getInstance().register(mSubscriber);
        checkTrial();
    }

    @Override
    protected void onPause() {
        BusProvider.getInstance().unregister(mSubscriber);
        mIsForeground = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        mSocialFeatures.onStop();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mSocialFeatures.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (mCurrentFragment != null && mCurrentFragment.isAdded() && mCurrentFragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The welcome screen until the user is authenticated, then the tabs, or the trial-expired
     * screen when the trial has ended.
     */
    void showStartFragment() {
        if (!isAuthenticated()) {
            showFragment(WELCOME_TAG);
        } else if (isTrialExpired()) {
            showFragment(TRIAL_EXPIRED_TAG);
        } else {
            showFragment(TabFragment.TAG);
        }
    }

    private boolean isTrialExpired() {
        return getModel().getAccountManager().getDaysRemainingInTrial() < 0;
    }

    private void checkTrial() {
        if (isAuthenticated() && isTrialExpired()
                && getSupportFragmentManager().findFragmentByTag(TRIAL_EXPIRED_TAG) == null) {
            showFragment(TRIAL_EXPIRED_TAG);
        }
    }

    class Subscriber {
        @Subscribe
        public void onAuthStateChange(AuthStateChange change) {
            CLog.i(TAG, "onAuthStateChange " + change);
            showStartFragment();
        }

        @Subscribe
        public void onProfileLoaded(Profile profile) {
            // the profile carries the trial dates
            checkTrial();
        }
    }

    public void showFragment(String tag) {
        int tab = TAB_PAGES.indexOf(tag);
        if (tab >= 0 || TabFragment.TAG.equals(tag)) {
            showTab(tab);
            return;
        }
        Fragment fragment = getNewFragment(tag);
        if (fragment != null) {
            showFragment(tag, fragment);
        }
    }

    public void showFragment(String tag, Bundle args) {
        Fragment fragment = getNewFragment(tag);
        if (fragment != null) {
            fragment.setArguments(args);
            showFragment(tag, fragment);
        }
    }

    /**
     * A dialog is shown over the current screen; any other fragment replaces it, on the back stack
     * unless it is a start screen.
     */
    public void showFragment(String tag, Fragment fragment) {
        CLog.v(TAG, "showFragment " + tag);
        hideSoftKeyboard();
        FragmentManager fm = getSupportFragmentManager();
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).show(fm, tag);
            return;
        }
        if (ROOT_TAGS.contains(tag)) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fm.beginTransaction().replace(R.id.fragment_container, fragment, tag).commit();
        } else {
            fm.beginTransaction().replace(R.id.fragment_container, fragment, tag).addToBackStack(tag).commit();
        }
    }

    /**
     * Goes back to the tabs and selects the tab at index; -1 keeps the selected one.
     */
    private void showTab(int index) {
        FragmentManager fm = getSupportFragmentManager();
        TabFragment tabs = (TabFragment) fm.findFragmentByTag(TabFragment.TAG);
        if (tabs == null) {
            tabs = TabFragment.newInstance();
            if (index >= 0) {
                Bundle args = new Bundle();
                args.putInt(TabFragment.TAB_INDEX_TO_SHOW, index);
                tabs.setArguments(args);
            }
            showFragment(TabFragment.TAG, tabs);
        } else {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            if (index >= 0) {
                tabs.selectTab(index);
            }
        }
    }

    /**
     * The app module's override for the tag first, else the class of that name in this package.
     * Returns null, and logs it, when there is none.
     */
    public Fragment getNewFragment(String tag) {
        DwFragment override = getNewOverrideFragment(tag);
        if (override != null) {
            return override;
        }
        String name = tag;
        if (WELCOME_TAG.equals(tag) && isFacebookEnabled()) {
            name = "WelcomeFacebookFragment";
        }
        try {
            Fragment fragment = (Fragment) Class.forName("com.talvario.drivewell.app." + name).newInstance();
            // screens read their arguments without a null check (VehiclesFragment)
            fragment.setArguments(new Bundle());
            return fragment;
        } catch (ClassNotFoundException e) {
            CLog.w(TAG, "no screen for tag " + tag);
        } catch (ReflectiveOperationException | ClassCastException e) {
            CLog.e(TAG, "cannot create the screen for tag " + tag, e);
        }
        return null;
    }

    /**
     * An app module returns its own screen for a tag here; null means no override.
     */
    public DwFragment getNewOverrideFragment(String tag) {
        return null;
    }

    /**
     * @param all true pops every screen off the back stack, false the top one
     */
    public void popBackStack(boolean all) {
        if (all) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    public void setCurrentFragment(DwFragment fragment) {
        mCurrentFragment = fragment;
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    public void onPageSelected(int position, int previous) {
        CLog.v(TAG, "onPageSelected " + position + " from " + previous);
        if (position != previous) {
            hideSoftKeyboard();
        }
    }

    public void hideSoftKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public void toast(String tag, String msg, int duration) {
        CLog.i(tag, "toast: " + msg);
        Toast.makeText(this, msg, duration).show();
    }

    public void showDialog(int titleId, int messageId, boolean cancelable) {
        showDialog(getText(titleId), getText(messageId), cancelable, false);
    }

    /**
     * @param exitOnOK OK also goes back, as Back would
     */
    public void showDialog(CharSequence title, CharSequence message, boolean cancelable, final boolean exitOnOK) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (exitOnOK) {
                            onBackPressed();
                        }
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
    }

    public View getWebView(String html) {
        WebView webView = new WebView(this);
        webView.loadData(html, "text/html; charset=UTF-8", null);
        return webView;
    }

    public void showWebView(View webView) {
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        new AlertDialog.Builder(this).setView(webView).setPositiveButton(R.string.OK, null).show();
    }

    public TripAdapter getTripAdapter() {
        if (mTripAdapter == null) {
            mTripAdapter = new TripAdapter(this);
        }
        return mTripAdapter;
    }

    /**
     * Shows the badge at index of the list in the view: its picture once achieved, else the
     * no-data picture; no view shows for an index past the list.
     */
    public void fillBadge(int index, ArrayList<Badge> badges, ImageView badgeView) {
        if (index >= badges.size()) {
            badgeView.setVisibility(View.INVISIBLE);
            return;
        }
        badgeView.setVisibility(View.VISIBLE);
        Badge badge = getModel().getMarketing().fill(badges.get(index));
        if (badge != null && badge.isAchieved() && badge.achievedUrl != null) {
            Picasso.with(this).load(badge.achievedUrl).placeholder(R.drawable.achievement_no_data).into(badgeView);
        } else {
            badgeView.setImageResource(R.drawable.achievement_no_data);
        }
    }

    public void sendTiming(String screen, long elapsedMs, String name) {
        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(name)
                .setAction(screen)
                .setValue(elapsedMs)
                .build());
    }

    public void logResultAnalytics(int categoryRes, int actionRes) {
        sendAnalytics(categoryRes, actionRes, getString(R.string.analytics_action_result), 0);
    }

    public DarkModeTreatments.Mode getCurrentDarkMode() {
        return DarkModeTreatments.Mode.LIVE;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public boolean isForeground() {
        return mIsForeground;
    }

    public boolean isAuthenticated() {
        return getModel().isAuthenticated();
    }

    public boolean isFacebookEnabled() {
        return getResources().getBoolean(R.bool.enableFacebook);
    }

    public boolean isFacebookInviteFriendsEnabled() {
        return isFacebookEnabled() && getResources().getBoolean(R.bool.enableFacebookInviteFriends);
    }

    public void loginWithFacebook() {
        mSocialFeatures.loginWithFacebook();
    }

    public boolean facebookIsLoggedIn() {
        return mSocialFeatures.isFacebookLoggedIn();
    }

    public Class getServiceClass() {
        return ((DwApplication) getApplication()).getServiceClass();
    }

    public NotificationHelper getNotificationHelper(Context context) {
        return new DwNotificationHelper(context);
    }
}
