/*
 * Shows the confirmation screen after a tag is linked: it plays an installation animation taken
 * from marketing material and offers buttons to go to the dashboard or to the vehicles list to
 * link another tag. The vehicle list is refreshed each time the screen resumes, and the back key
 * is intercepted so that it also leads to the dashboard.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.service.CLog;

public class LinkTagSuccessFragment extends DwFragment {

    public static String TAG = "LinkTagSuccessFragment";

    /**
     * Returns a new instance of this fragment.
     */
    public static LinkTagSuccessFragment newInstance() {
        LinkTagSuccessFragment fragment = new LinkTagSuccessFragment();
        CLog.v(TAG, "LinkTagSuccessFragment newInstance");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_link_tag_success;
        mTitleResId = R.string.menu_link_tag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The dashboard is reached by the literal tag string "DashboardFragment", the same one
        // onBackPressed uses, so the two must change together.
        mFragmentView.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // back to dashboard
                mActivity.showFragment("DashboardFragment");
            }
        });

        mFragmentView.findViewById(R.id.another).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Link another tag
                mActivity.showFragment(VehiclesFragment.TAG);
            }
        });
        
        displaySuccessImage();
    }

    /**
     * Resolves the marketing entry TAG_INSTALLATION_GIF_LINK; when the entry or its url is null,
     * the WebView stays empty and an error is logged.
     */
    public void displaySuccessImage() {
        WebView linkedTagSuccess = (WebView) mFragmentView.findViewById(R.id.link_tag_success);
        MarketingMaterial material = mModel.getMarketing().resolve("TAG_INSTALLATION_GIF_LINK");
        if (material != null && material.url != null) {
            linkedTagSuccess.loadUrl(material.url);
        } else {
            CLog.e(TAG, "Missing TAG_INSTALLATION_GIF_LINK");
        }
    }

    @Override
    public
    boolean onBackPressed() {
        CLog.v(TAG, "onBackPressed");
        // Returning true reports the back press as handled after switching to the dashboard.
        mActivity.showFragment("DashboardFragment");
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // refresh the vehicle list without delay
        mModel.getVehicleTagsManager().pullVehicles(Delay.NONE, null);
    }
}
