/*
 * Shows the trial terms and sends the trial registration once the user agrees. The terms HTML
 * comes from the marketing material with key TERMS_TRIAL. loadTerms is tried when the activity is
 * created, on every resume, and when a usable marketing-materials event arrives, until the
 * material is found. The continue button is enabled only while the agree box is checked. Pressing
 * it sends either a combined register-and-activate request or a plain registration, chosen by a
 * boolean resource; onRegisterResponse then records the location flag or shows the mapped error.
 */
package com.talvario.drivewell.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.model.types.MarketingMaterials;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.types.RegisterAndActivateRequest;
import com.talvario.drivewell.model.types.RegisterResponse;
import com.talvario.drivewell.model.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

public class RegisterTermsFragment extends DwFragment {
	/**
	 * Argument key for a Parcelable Profile. When the fragment has no arguments at all, an empty
	 * Profile is used instead.
	 */
	static final String ARG_PROFILE = "profile";
	public static String TAG = "RegisterTermsFragment";
	/**
	 * Stays null until terms have been found. loadTerms uses it as its "already loaded" marker.
	 */
	private WebView mTermsWebView;

	public static RegisterTermsFragment newInstance() {
		RegisterTermsFragment rfrag = new RegisterTermsFragment();
		CLog.v(TAG, "RegisterTermsFragment newInstance");
		return rfrag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayoutResId = R.layout.fragment_terms_and_conditions;
		mTitleResId = R.string.menu_register_trial;
		mAnalyticsTitle = getString(R.string.analytics_registration_trial);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		loadTerms();

		final Button okButton = (Button) mFragmentView.findViewById(R.id.termsContinueButton);
		// This is looked up in the activity's view tree, while the button is looked up in the
		// fragment's own view.
		final CheckBox agreeCheckBox = (CheckBox) mActivity.findViewById(R.id.agreeOnTermsCheckBox);
		
		// Each time the activity is created, the screen starts unchecked with the button disabled,
		// whatever state was there before.
		okButton.setEnabled(false);
		agreeCheckBox.setChecked(false);
		
		agreeCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String message = getString(R.string.analytics_response_reg_trial_terms);
				buttonPressAnalytics(message);

				// The button's enabled state simply follows the checkbox after each click; the
				// analytics event is sent on every click, checked or not.
				if (agreeCheckBox.isChecked())
					okButton.setEnabled(true);
				else
					okButton.setEnabled(false);
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String text = getString(R.string.analytics_response_reg_trial_continue);
				buttonPressAnalytics(text);

				Profile profile;
				if (null != getArguments()) {
					profile = (Profile) getArguments().getParcelable(ARG_PROFILE);
				} else {
					profile = new Profile();
				}

				// The combined request uses the fixed code string "IMPLICIT_ENROLLMENT_CODE" plus
				// the profile's email, username, group id and policy fields. Both paths pass null
				// for the callback argument; the outcome is handled in onRegisterResponse when a
				// RegisterResponse event is delivered.
				if (getResources().getBoolean(R.bool.isRegisterAndActivateRequired)) {
					RegisterAndActivateRequest regAndActReq =
							new RegisterAndActivateRequest(profile.email, profile.username, "IMPLICIT_ENROLLMENT_CODE", profile.groupId, profile.policyNumber, profile.policyIndex);
					mModel.getAccountManager().pushRegisterAndActivate(regAndActReq, null);
				} else {
					mModel.getAccountManager().register(profile, null);
				}
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_login, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.menu_login) {
			mActivity.showFragment("LoginRequestPinFragment", LoginRequestPinFragment.newInstance());
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		hideSoftKeyboard();
		loadTerms();
	}

	@Subscribe
	public void onMarketingMaterialsResponse(MarketingMaterials marketingMaterials) {
		if (marketingMaterials.isSuccess || marketingMaterials.isCached()) {
			loadTerms();
		}
	}

	public void loadTerms() {
		// Returning here once the WebView is set means the terms are loaded at most once, even
		// though three paths call this method.
		if(mTermsWebView!= null)
			return;

		String key = "TERMS_" + "TRIAL";
		MarketingMaterial m = mModel.getMarketing().resolve(key);
		CLog.v(TAG, "m=" + m);
		// If the material is not available yet, mTermsWebView stays null, so the next resume or
		// marketing event tries again.
		if (m != null) {
			mTermsWebView = (WebView) mFragmentView.findViewById(R.id.termsWebView);
			mTermsWebView.loadData(m.text, "text/html; charset=UTF-8", null);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Subscribe
	public void onRegisterResponse(RegisterResponse response) {
		CLog.v(TAG, "onRegisterResponse " + response);
		if(response.isSuccess) {

			final Profile profile = response.profile;
			// The flag is set only when the registered profile has a zip. apply writes the
			// preference in the background without blocking.
			if (profile.zip != null) {
				SharedPreferences.Editor ed = mActivity.getSharedPreferences().edit();
				ed.putBoolean("USER_ENTERED_LOCATION", true);
				ed.apply();
			}
			CLog.d(TAG, "Registration from RegisterTermsFragment success: "+response.rawBody);
        } else {
        	// The response's error code is mapped through the server error string array to a
        	// dialog; the generic network error body is the fallback text.
        	new ErrorCodeToErrorMessage<RegisterResponse>(TAG)
        	.showErrorInDialog(mActivity, response, R.array.appserver_error_code_strings, R.string.ok, R.string.sorry, R.string.network_error_body);
        }
	}
}
