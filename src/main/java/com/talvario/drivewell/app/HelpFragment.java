/*
 * Builds the help screen from the base fragment's inflated view by giving each support row a click
 * handler that logs an analytics action and then navigates. Email opens an in-app contact form
 * tagged as coming from help. FAQ and contest rows link out when marketing material supplies a
 * URL. Terms, rating and the powered-by logo depend on boolean resources. onCreate only sets the
 * layout, title and analytics name, and onActivityCreated does all the wiring once mFragmentView
 * exists.
 */
package com.talvario.drivewell.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.FeedbackSource;
import com.talvario.drivewell.widgets.RatingDialog;

public class HelpFragment extends DwFragment {
    public final static String TAG = "HelpFragment";
    private ViewGroup mTerms;
    private ViewGroup mRateApp;

    public HelpFragment() {
    }

    public static HelpFragment newInstance() {
        HelpFragment fragment = new HelpFragment();
        CLog.v("HelpFragment","HelpFragment newInstance");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout, title and analytics name are handed to the base class through its fields; this
        // fragment never inflates or titles anything itself.
        mLayoutResId = R.layout.fragment_support;
        mTitleResId = R.string.menu_help;
        mAnalyticsTitle = getString(R.string.analytics_help);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each handler below logs its own analytics action before it acts, so a navigation that
        // then fails has still been counted.
        mFragmentView.findViewById(R.id.emailUsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonPressAnalytics(getString(R.string.analytics_action_help_email));
                mActivity.showFragment("ContactUsByEmailFragment", ContactUsByEmailFragment.newInstance(FeedbackSource.HELP));
            }
        });

        mFragmentView.findViewById(R.id.faqButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonPressAnalytics(getString(R.string.analytics_action_help_faq));
                // The FAQ link is resolved on every click, so newer marketing data is used without
                // rebuilding the screen; a null result falls back to the in-app FAQ fragment.
                MarketingMaterial material = mModel.getMarketing().resolve("FAQ_LINK");
                if (material == null) {
                    mActivity.showFragment("FaqFragment");
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(material.url));
                    startActivity(intent);
                }
            }
        });

        mTerms = (ViewGroup) mFragmentView.findViewById(R.id.termsButton);
        // When the flag is false the row is hidden and gets no listener, so it can never fire.
        if(getResources().getBoolean(R.bool.enableTermsAndConditionsOnHelpScreen)) {
            mTerms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buttonPressAnalytics(getString(R.string.analytics_action_help_terms));
                    String termsUrl = getString(R.string.supportTermsUrl);
                    // An empty supportTermsUrl string means terms are shown in-app; any other
                    // value is opened as an external link.
                    if (termsUrl.isEmpty()) {
                        mActivity.showFragment(TermsAndConditionsViewFragment.TAG);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl));
                        startActivity(intent);
                    }
                }
            });
        } else {
            mTerms.setVisibility(View.GONE);
        }

        mRateApp = (ViewGroup) mFragmentView.findViewById(R.id.rateAppButton);
        if(getResources().getBoolean(R.bool.enableRateAppOnHelpScreen)) {
            mRateApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buttonPressAnalytics(getString(R.string.analytics_action_help_rate));
                    // The rating dialog is attached to the activity's fragment manager rather than
                    // this fragment's.
                    RatingDialog dialog = RatingDialog.newInstance(mActivity);
                    dialog.show(mActivity.getFragmentManager(),"RatingDialog");
                }
            });
        } else {
            mRateApp.setVisibility(View.GONE);
        }

        final ViewGroup contestInfo = (ViewGroup) mFragmentView.findViewById(R.id.contestInfoButton);
        // Unlike the FAQ link, the contest link is resolved once here, so the row's visibility and
        // its URL reflect the marketing data at view creation.
        final MarketingMaterial contestUrl = mModel.getMarketing().resolve("CONTESTS_LINK");
        if (contestUrl == null) {
            // hide
            contestInfo.setVisibility(View.GONE);
        } else {
            contestInfo.setVisibility(View.VISIBLE);
            contestInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buttonPressAnalytics(getString(R.string.analytics_action_contest_info));
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(contestUrl.url));
                    startActivity(intent);
                }
            });
        }
        View poweredByLogo = mFragmentView.findViewById(R.id.poweredByLogo);
        // This only ever turns the logo on, so when the flag is false the logo keeps whatever
        // visibility the layout gives it.
        if(getResources().getBoolean(R.bool.enablePoweredByOnHelpScreen)) {
            poweredByLogo.setVisibility(View.VISIBLE);
        }
    }
}
