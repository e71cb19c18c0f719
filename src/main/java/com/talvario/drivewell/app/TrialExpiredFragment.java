/*
 * Screen shown when the trial has ended, with a button that opens email contact and an optional
 * call-to-action button whose action subclasses supply by overriding callToAction. While resumed
 * and authenticated it registers an inner Subscriber on the bus and pulls the profile at once.
 * When a successful or cached Profile arrives and the days remaining are zero or more, it pops the
 * back stack and opens the tab screen. mRegistered links onResume and onPause so that
 * unregistering only happens after registering.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.FeedbackSource;
import com.squareup.otto.Subscribe;

public class TrialExpiredFragment extends DwFragment {
    public static final String TAG = "TrialExpiredFragment";

    public static TrialExpiredFragment newInstance() {
        TrialExpiredFragment fragment = new TrialExpiredFragment();
        CLog.v(TAG, "TrialExpiredFragment newInstance");
        return fragment;
    }

    /**
     * A separate object is registered on the bus, so only its onProfileLoaded handler is
     * subscribed, not this fragment itself.
     */
    private Subscriber mSubscriber;

    /**
     * True only between a registration in onResume and the matching unregister in onPause.
     */
    private boolean mRegistered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_trial_expired;
        mTitleResId = R.string.menu_trial_expired;
        mAnalyticsTitle = getString(R.string.analytics_trial_expired);
        mSubscriber = new Subscriber();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        configureUI();
    }

    protected void configureUI() {
        View emailUsButton = mFragmentView.findViewById(R.id.emailUsButton);
        emailUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonPressAnalytics(getString(R.string.analytics_action_help_email));
                mActivity.showFragment("ContactUsByEmailFragment", ContactUsByEmailFragment.newInstance(FeedbackSource.TRIAL_EXPIRED));
            }
        });

        View callToAction = mFragmentView.findViewById(R.id.callToActionButton);
        // This hook is wired only when the layout has the call-to-action button.
        if (callToAction != null) {
            callToAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callToAction();
                }
            });
        }
    }

    public void callToAction() {
        // subclasses are expected to override this
        CLog.e(TAG, "callToAction not overridden");
    }

    @Override
    public void onResume() {
        super.onResume();
        // When not authenticated, the bus is not registered and no profile is pulled. onPause
        // unregisters only what was registered here.
        if (!mModel.isAuthenticated()) {
            CLog.v(TAG, "not authenticated");
            return;
        }
        // Listen for profile changes so we can tell when the trial is extended,
        // and if so, change screens.

        BusProvider.getInstance().register(mSubscriber);
        mRegistered = true;

        // Delay.NONE requests the profile at once; the reply reaches Subscriber.onProfileLoaded
        // through the bus registered just above.
        mActivity.getModel().getAccountManager().pullProfile(Delay.NONE, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Skips the unregister when onResume returned early, because an object that was never
        // registered cannot be taken off the bus.
        if (!mRegistered) {
            CLog.v(TAG, "not authenticated");
            return;
        }

        BusProvider.getInstance().unregister(mSubscriber);
        mRegistered = false;

    }

    class Subscriber {
        @Subscribe
        public void onProfileLoaded(Profile profile) {
            // Failed uncached results are ignored, so a network error does not change the screen.
            if (profile.isSuccess || profile.isCached()) {
                int remaining = mModel.getAccountManager().getDaysRemainingInTrial();
                // The count is read from the account manager, not the Profile event; for example,
                // 0 remaining days counts as restored, while -1 stays on this screen.
                if (remaining >= 0) {
                    // feature restored
                    CLog.i(TAG, "Trial no longer expired");
                    // The back stack is cleared before showing TabFragment, so back does not
                    // return to the expired screen.
                    mActivity.popBackStack(true);
                    mActivity.showFragment(TabFragment.TAG);
                } else {
                    CLog.d(TAG, "Trial still expired");
                }
            }
        }
    }

}
