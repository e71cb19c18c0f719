/*
 * Welcome screen with a register button and a returning-user login button. The fragment is itself
 * the click listener for both and sends each click on by view id, recording an analytics action
 * first. The action bar is hidden in onResume but shown again only in onStop, not in onPause. It
 * therefore stays hidden while the screen is paused but still visible. The version string appears
 * in non-release builds or when mForceShowVersionString is true.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.service.CLog;

public class WelcomeFragment extends DwFragment implements View.OnClickListener {
    public WelcomeFragment() {
        // The layout id is set in the constructor, so it is in place before onCreate runs.
        mLayoutResId = R.layout.fragment_welcome;
    }

    public static final String TAG = "WelcomeFragment";

    public static WelcomeFragment newInstance() {
        WelcomeFragment f = new WelcomeFragment();

        CLog.v(TAG, "WelcomeFragment newInstance");

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAnalyticsTitle = getString(R.string.analytics_welcome);
        mTitleResId = R.string.menu_welcome;
    }

    private Button mRegisterButton;
    private TextView mLoginTextView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mFragmentView.findViewById(R.id.register).setOnClickListener(this);
        mFragmentView.findViewById(R.id.login).setOnClickListener(this);

        TextView tvTosPrivacyPolicy = (TextView)mFragmentView.findViewById(R.id.welcomeTosPrivacyPolicy);
        // The null check lets layouts without the terms view still work. When the view exists,
        // LinkMovementMethod makes the links in its text tappable.
        if (tvTosPrivacyPolicy != null) {
            tvTosPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onClick(View v) {
        CLog.v(TAG, "onClick");
        // Clicks are told apart by view id. Any other id is only logged.
        if (v.getId() == R.id.register) {
            buttonPressAnalytics(getString(R.string.analytics_action_welcome_new_trial));
            mActivity.showFragment(RegistrationFragment.TAG);
        }
        else if (v.getId() == R.id.login) {
            buttonPressAnalytics(getString(R.string.analytics_action_welcome_returning_user));
            // The login screen is chosen by a string name, where registration uses
            // RegistrationFragment.TAG.
            mActivity.showFragment("LoginRequestPinFragment");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // hide the action bar while this screen is shown
        mActivity.getSupportActionBar().hide();
        CLog.v(TAG, "onResume()");
        // Release builds hide the version unless the force flag is set. Otherwise it shows
        // getProdVersionOrDev().
        if (!mConfig.isReleaseMode() || mForceShowVersionString) {
            String prodVersion = mConfig.getProdVersionOrDev();
            TextView welcomeVersionString = (TextView) mFragmentView.findViewById(R.id.welcomeVersionTextView);
            welcomeVersionString.setText(prodVersion);
            welcomeVersionString.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CLog.v(TAG, "onPause()");
    }

    @Override
    public void onStop() {
        super.onStop();
        // now show the action bar again
        mActivity.getSupportActionBar().show();
    }

    /**
     * Package-private and false by default. Nothing in this class changes it.
     */
    boolean mForceShowVersionString = false;
}
