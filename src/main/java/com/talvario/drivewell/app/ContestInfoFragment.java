package com.talvario.drivewell.app;

import android.os.Bundle;
import android.webkit.WebView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.widgets.DwWebViewClient;

public class ContestInfoFragment extends DwFragment {

	public static final String TAG="ContestInfoFragment";

	public static ContestInfoFragment newInstance() {
		ContestInfoFragment contestInfoFragment = new ContestInfoFragment();
		return contestInfoFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLayoutResId= R.layout.fragment_contest_info;
		mTitleResId= R.string.menu_contest_info;
	}

	@Override
	public void onResume() {
		super.onResume();

		MarketingMaterial contest = mModel.getMarketing().resolve("DRIVE_WELL_AND_WIN");
		// resolve() may return no material yet; the page stays empty until a later resume.
		if (contest == null) {
			return;
		}
		String cp = "<html>" + contest.text + "</html>";

		// The WebView is looked up through the activity rather than the fragment's own view.
		WebView webView = (WebView) mActivity.findViewById(R.id.contestInfoWebView);
		webView.setWebViewClient(new DwWebViewClient(mActivity));

		// Using the asset folder as base URL lets relative references in the text resolve to files
		// bundled in the app's assets.
		webView.loadDataWithBaseURL("file:///android_asset/", cp, "text/html", "utf-8", null);
	}

}
