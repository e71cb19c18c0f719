/*
 * Registration step that shows the terms for a Profile passed in through the arguments, enables
 * Continue only while the agree box is ticked, and then sends the profile to the account manager
 * for registration. The terms HTML is looked up in marketing material under "TERMS_" plus the
 * profile's handleSuffix, and TRIAL stands in when there is no suffix. Only failed registrations
 * are handled here, by an error dialog; this code takes no action on success.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.model.types.NetworkCallback;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.types.RegisterResponse;
import com.talvario.drivewell.model.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.service.CLog;

/**
 * A simple {@link DwFragment} subclass.
 * Use the {@link TermsAndConditionsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TermsAndConditionsFragment extends DwFragment {

    /**
     * Key under which newInstance stores the Profile; onActivityCreated reads it back and needs it
     * present, so the fragment must be created through newInstance.
     */
    static final String ARG_PROFILE = "profile";
    public static String TAG = "TermsAndConditionsFragment";


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment TermsAndConditionsFragment.
     */
    public static TermsAndConditionsFragment newInstance(@NonNull Profile profile) {
        TermsAndConditionsFragment fragment = new TermsAndConditionsFragment();
        CLog.v(TAG, "TermsAndConditionsFragment newInstance");
        Bundle args = new Bundle();
        args.putParcelable(ARG_PROFILE, profile);
        fragment.setArguments(args);
        return fragment;
    }

    public TermsAndConditionsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_terms_and_conditions;
        mTitleResId = R.string.menu_terms_and_conditions;
        mAnalyticsTitle = getString(R.string.analytics_reg_terms);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        final Profile profile = (Profile) args.getParcelable(ARG_PROFILE);
        String handleSuffix = profile.handleSuffix;
        // Example: handleSuffix "GOLD" gives the handle TERMS_GOLD, while a null or empty suffix
        // gives TERMS_TRIAL.
        if (handleSuffix == null || handleSuffix.isEmpty()) {
            // trial has no handleSuffix..
            handleSuffix = "TRIAL";
        }

        WebView webView = (WebView) mFragmentView.findViewById(R.id.termsWebView);
        String hdl = "TERMS_" + handleSuffix;
        MarketingMaterial m = mModel.getMarketing().resolve(hdl);
        CLog.v(TAG, "m=" + m);
        // When the handle is missing or has no text, the web view stays empty and the problem is
        // shown in a toast and logged as an error, but the checkbox and button are still wired.
        if (m != null && m.text != null) {
            webView.loadData(m.text, "text/html; charset=UTF-8", null);
        } else {
            toast(TAG, hdl + " missing from Marketing Materials", 1);
            CLog.e(TAG, hdl + " missing from Marketing Materials m=" + m);
        }

        final Button continueButton = (Button) mFragmentView.findViewById(R.id.termsContinueButton);
        // The checkbox is looked up in the activity's view hierarchy, unlike the button, which
        // comes from this fragment's own view.
        final CheckBox agreeCheckBox = (CheckBox) mActivity.findViewById(R.id.agreeOnTermsCheckBox);

        // Both are reset whenever the view is set up again, so the user has to re-tick the box
        // before Continue works.
        continueButton.setEnabled(false);
        agreeCheckBox.setChecked(false);

        agreeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonPressAnalytics(getString(R.string.analytics_response_reg_client_terms));
                // Continue's enabled state copies the box on every click, so unticking disables it
                // again.
                if (agreeCheckBox.isChecked())
                    continueButton.setEnabled(true);
                else
                    continueButton.setEnabled(false);
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonPressAnalytics(getString(R.string.analytics_response_reg_client_continue));
                mModel.getAccountManager().register(profile, new NetworkCallback<RegisterResponse>() {
                    @Override
                    public void post(RegisterResponse rp) {
                        CLog.v(TAG, "onRegisterResponse " + rp);
                        // Only failure is handled: the response is mapped through the app-server
                        // error code strings into a dialog with OK, Sorry and network-error texts.
                        if (!rp.isSuccess) {
                            new ErrorCodeToErrorMessage<>(TAG).showErrorInDialog(mActivity, rp, R.array.appserver_error_code_strings, R.string.ok, R.string.sorry, R.string.network_error_body);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The keyboard is hidden both on resume and on pause, so it does not stay open over this
        // web view screen.
        hideSoftKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();

        hideSoftKeyboard();
    }

}
