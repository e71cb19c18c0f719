package com.talvario.drivewell.app;

import android.os.Bundle;
import android.webkit.WebView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.service.CLog;

/**
 * A simple {@link DwFragment} subclass.
 * Use the {@link TermsAndConditionsViewFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TermsAndConditionsViewFragment extends DwFragment {

    public static String TAG = "TermsAndConditionsViewFragment";


    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment TermsAndConditionsViewFragment.
     */
    public static TermsAndConditionsViewFragment newInstance() {
        TermsAndConditionsViewFragment fragment = new TermsAndConditionsViewFragment();
        CLog.v(TAG, "TermsAndConditionsViewFragment newInstance");
        return fragment;
    }

    public TermsAndConditionsViewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_terms_and_conditions_view;
        mTitleResId = R.string.menu_terms_and_conditions;
        mAnalyticsTitle = getString(R.string.analytics_terms_and_conditions_fragment);
    }


    /**
     * Shows the terms for the current account, read-only. There are no agree or continue controls
     * here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CLog.v(TAG, "onActivityCreated");
        // Unlike the registration screen, the handle comes from the account manager instead of
        // being built from a profile suffix.
        String termsHandle = mModel.getAccountManager().getTermsHandle();
        WebView webView = (WebView) mFragmentView.findViewById(R.id.termsWebView);
        MarketingMaterial m = mModel.getMarketing().resolve(termsHandle);
        CLog.v(TAG, "m=" + m);
        // resolve() may return no material for this handle; nothing is loaded in that case.
        if (m == null) {
            CLog.v(TAG, "no marketing material for terms handle " + termsHandle);
            return;
        }
        webView.loadData(m.text, "text/html; charset=UTF-8", null);
    }

}
