/*
 * Welcome screen offering login with Facebook or registration by email, recording an analytics
 * action for each button before acting on it. The layout id is set in the constructor and the
 * analytics and menu titles in onCreate. When terms acceptance is not explicit, the terms and
 * privacy text is wired up here. The action bar is hidden in onResume and shown again in onPause.
 * The version string appears in non-release builds or when mForceShowVersionString is true.
 */
package com.talvario.drivewell.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.service.CLog;

public class WelcomeFacebookFragment extends DwFragment {
    /**
     * Setting the layout id in the constructor puts it in place before any lifecycle callback
     * runs.
     */
    public WelcomeFacebookFragment() {
        mLayoutResId = R.layout.fragment_welcome_facebook;
    }

    public static final String TAG = "WelcomeFragment";

    public static WelcomeFacebookFragment newInstance() {
        WelcomeFacebookFragment f = new WelcomeFacebookFragment();

        CLog.v(TAG, "WelcomeFragment newInstance");

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAnalyticsTitle = getString(R.string.analytics_welcome);
        mTitleResId = R.string.menu_welcome;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!getResources().getBoolean(R.bool.explicitTermsAndConditionsAcceptance)) {
            TextView tvTosPrivacyPolicy = (TextView) mFragmentView.findViewById(R.id.welcomeTosPrivacyPolicy);
            final String termsUrl = getString(R.string.supportTermsUrl);
            // An empty URL makes links inside the text tappable and makes the view visible. A
            // non-empty URL makes the whole view open that URL and leaves its visibility as the
            // layout sets it.
            if (termsUrl.isEmpty()) {
                tvTosPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
                tvTosPrivacyPolicy.setVisibility(View.VISIBLE);
            }
            else {
                tvTosPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_VIEW on the parsed URI hands the URL to whichever installed app
                        // handles it, usually a browser.
                        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl));
                        startActivity(browserIntent);
                    }
                });
            }
        }

        mFragmentView.findViewById(R.id.facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonPressAnalytics(getString(R.string.analytics_action_welcome_facebook));
                mActivity.loginWithFacebook();
            }
        });
        mFragmentView.findViewById(R.id.email).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                buttonPressAnalytics(getString(R.string.analytics_action_welcome_email));
                mActivity.showFragment(RegistrationFragment.TAG);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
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
        // Restores the action bar hidden in onResume, so screens shown after this one keep it.
        mActivity.getSupportActionBar().show();
        CLog.v(TAG, "onPause()");
    }

    /**
     * Package-private and false by default. Nothing in this class sets it to true.
     */
    boolean mForceShowVersionString = false;
}
