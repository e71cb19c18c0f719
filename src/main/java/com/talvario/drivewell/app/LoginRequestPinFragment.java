/*
 * First login step: the user enters an email address, and the fragment asks the account manager to
 * send a PIN to it. The continue button follows EmailUtils.isValidEmail on the field, including an
 * email prefilled from the optional argument. On submit, the address is remembered in
 * mRequestedEmail. When the RequestPinResponse event reports success, that address is passed to a
 * new LoginAuthPinFragment; on failure, the error box is filled the same way as on the PIN screen.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.RequestPinRequest;
import com.talvario.drivewell.model.types.RequestPinResponse;
import com.talvario.drivewell.model.util.EmailUtils;
import com.talvario.drivewell.model.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.widgets.StandardButtonHelper;
import com.squareup.otto.Subscribe;

public class LoginRequestPinFragment extends DwFragment {

    public static final String TAG = "LoginRequestPinFragment";
    /**
     * Optional argument key: only the one-argument newInstance sets it, which is why
     * onActivityCreated checks for both the Bundle and the key.
     */
    static final String ARG_EMAIL = "email";

    TextView mErrorHeader, mErrorMessage;
    RelativeLayout mErrorLayout;

    /**
     * Holds the email input field, found by R.id.loginEmailEditText.
     */
    EditText mLoginPin;
    StandardButtonHelper mButton;
    /**
     * The address captured at the moment of the last submit, so the next screen receives what was
     * sent even if the field is edited while the request is pending.
     */
    String mRequestedEmail;

    /**
     * Returns a new instance of this fragment.
     */
    public static LoginRequestPinFragment newInstance() {
        LoginRequestPinFragment fragment = new LoginRequestPinFragment();
        CLog.v(TAG, "LoginRequestPinFragment newInstance");
        return fragment;
    }

    /**
     * Variant used to prefill the email field; the argument is read only in onActivityCreated.
     */
    public static LoginRequestPinFragment newInstance(String email) {
        LoginRequestPinFragment fragment = new LoginRequestPinFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        fragment.setArguments(args);
        CLog.v(TAG, "LoginRequestPinFragment newInstance");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_login_request_pin;
        mTitleResId = R.string.menu_request_pin;
        mShowMenuManualRecord = false;

        mAnalyticsTitle = getString(R.string.analytics_request_pin);
    }

    @Subscribe
    public void onRequestPinResponse(RequestPinResponse response) {
        CLog.v(TAG, "onRequestPinResponse "+response);
        // Loading is cleared for both outcomes, so after a failure the button can be pressed
        // again.
        mButton.setLoading(false);
        if(response.isSuccess) {
            // The email captured when the request was sent becomes the email argument of the
            // next screen.
            String email = mRequestedEmail != null ? mRequestedEmail : mLoginPin.getText().toString();
            // mRequestedEmail is null when no submit has happened in this fragment instance, and
            // the email then falls back to the field's current text.
            mActivity.showFragment(LoginAuthPinFragment.TAG, LoginAuthPinFragment.newInstance(email));

        } else {
            CLog.v(TAG, "ErrorReq "+response);
            logResultAnalytics(getString(R.string.analytics_response_requestpin_failed));
            // Failure handling matches LoginAuthPinFragment, using the same error arrays and
            // network message.
            ErrorCodeToErrorMessage<RequestPinResponse> errorMessage = new ErrorCodeToErrorMessage<>(TAG);
            errorMessage.showError(mActivity, response, mErrorLayout, mErrorHeader, mErrorMessage,
                    R.array.appserver_error_code_strings, R.string.network_error_body,
                    R.array.appserver_error_title_strings);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CLog.v(TAG, "onActivityCreated");

        mLoginPin = (EditText) mFragmentView.findViewById(R.id.loginEmailEditText);

        mButton = new StandardButtonHelper(mFragmentView, R.id.standardButtonLayout, R.id.standardButtonText, R.id.standardButtonLoading);
        // Disabled by default; before the user types, only a prefilled address that passes
        // isValidEmail enables it.
        mButton.setEnabled(false);

        //pre-load email if one was passed in
        if(getArguments()!=null && getArguments().containsKey(ARG_EMAIL)) {
            // setText notifies TextWatchers, but the watcher is only added further down, and
            // mErrorLayout, which it hides, is not set up yet; so the explicit check below is what
            // enables the button for a prefilled email.
            mLoginPin.setText(getArguments().getString(ARG_EMAIL));
            if(EmailUtils.isValidEmail(mLoginPin.getText())) {
                mButton.setEnabled(true);
            }
        }

        //hook up the error popup which only appears when we have an error
        mErrorLayout = (RelativeLayout) mFragmentView.findViewById(R.id.errorSummaryLayout);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.error_summary_box, null);
        mErrorLayout.addView(layout);

        mErrorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mErrorLayout.setVisibility(View.GONE);
            }
        });
        mErrorLayout.setVisibility(View.GONE); //default, hide

        mErrorMessage = (TextView) layout.findViewById(R.id.errorSummaryTextView);
        mErrorHeader = (TextView) layout.findViewById(R.id.summaryHeaderText);

        mLoginPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // not required
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mErrorLayout.setVisibility(View.GONE);
                // Each edit hides the error box and reruns the email check, so the button's state
                // follows validity as each character is typed.
                if(EmailUtils.isValidEmail(s))
                    mButton.setEnabled(true);
                else
                    mButton.setEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // not required
            }
        });

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = mLoginPin.getText().toString();
                // Captured before the request is sent, so that onRequestPinResponse forwards
                // exactly this address.
                mRequestedEmail = email;
                mActivity.getModel().getAccountManager().requestPin(RequestPinRequest.withEmail(email), null);
                mButton.setLoading(true);
                hideSoftKeyboard();
                ((ScrollView)mFragmentView.findViewById(R.id.loginRequestPinScroll)).smoothScrollTo(0, 0);
                buttonPressAnalytics(getString(R.string.analytics_action_requestpin_continue));
            }
        });

        mLoginPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same rule as on the PIN screen: next and done are always consumed, but they
                // submit only when the button is enabled, that is, when the text passes
                // isValidEmail.
                if (actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_DONE) {
                    // pretend our button was pressed, but check if the button is enabled, so user can't press when it's not
                    if(mButton.isEnabled())
                        mButton.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        // The keyboard is hidden on entering and on leaving the screen, as on the PIN screen.
        super.onResume();
        hideSoftKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSoftKeyboard();
    }

}
