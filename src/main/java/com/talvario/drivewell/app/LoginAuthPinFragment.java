/*
 * Second login step: the user types the PIN, and the fragment submits it to the account manager
 * together with the email address passed in through newInstance. The continue button is enabled
 * only while the field holds exactly four characters, and the keyboard's next or done action
 * presses it when it is enabled. The reply arrives later as an AuthPinResponse event, which clears
 * the button's loading state; on failure it also fills an inflated error box, which any later edit
 * or a tap on the box hides.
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
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.AuthPinRequest;
import com.talvario.drivewell.model.types.AuthPinResponse;
import com.talvario.drivewell.model.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.widgets.StandardButtonHelper;
import com.squareup.otto.Subscribe;

public class LoginAuthPinFragment extends DwFragment {

    public static final String TAG = "LoginAuthPinFragment";

    /**
     * Argument key for the email address, read back when the PIN is submitted.
     */
    static final String ARG_EMAIL = "email";

    /**
     * Error box views, assigned in onActivityCreated and filled by ErrorCodeToErrorMessage when a
     * request fails.
     */
    TextView mErrorHeader, mErrorMessage;
    RelativeLayout mErrorLayout;
    EditText mPinEditText;
    StandardButtonHelper mButton;


    /**
     * Returns a new instance of this fragment for the given email.
     */
    public static LoginAuthPinFragment newInstance(String email) {
        LoginAuthPinFragment fragment = new LoginAuthPinFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        fragment.setArguments(args);
        CLog.v(TAG, "LoginAuthPinFragment newInstance");
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_login_auth_pin;
        mTitleResId = R.string.menu_auth_pin;
        mShowMenuManualRecord = false;

        mAnalyticsTitle = getString(R.string.analytics_auth_pin);
    }

    @Subscribe
    public void onAuthPinResponse(AuthPinResponse response) {
        // Otto calls this for each posted AuthPinResponse while the fragment is registered on the
        // bus. The failure text is chosen by ErrorCodeToErrorMessage, which receives the
        // app-server error code and title arrays and a network error body.
        CLog.v(TAG, "onAuthPinResponse "+response);
        mButton.setLoading(false);
        if (!response.isSuccess) {
            logResultAnalytics(getString(R.string.analytics_response_authpin_failed));
            new ErrorCodeToErrorMessage<AuthPinResponse>(TAG).showError(mActivity, response,
                                    mErrorLayout, mErrorHeader, mErrorMessage,
                                    R.array.appserver_error_code_strings, R.string.network_error_body,
                                    R.array.appserver_error_title_strings);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CLog.v(TAG, "onActivityCreated");


        //hook up the error popup which only appears when we have an error
        mErrorLayout = (RelativeLayout) mFragmentView.findViewById(R.id.errorSummaryLayout);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The error box is inflated without a parent and then added to the placeholder layout,
        // whose own visibility controls whether it shows.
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

        // read form elements
        mPinEditText = (EditText) mFragmentView.findViewById(R.id.loginPinEditText);

        // Starts disabled, and becomes enabled only once the text watcher sees a four-character
        // entry.
        mButton = new StandardButtonHelper(mFragmentView, R.id.standardButtonLayout,
                R.id.standardButtonText, R.id.standardButtonLoading);

        mButton.setEnabled(false);

        mPinEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // not required
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mErrorLayout.setVisibility(View.GONE);
                // Only the length is checked, not the content: "1234" enables the button, while
                // "123" or "12345" disables it. Every edit also hides the error box.
                if(s.length() == 4)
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
                // The PIN is sent together with the email passed in by the previous screen, and
                // the button shows loading until onAuthPinResponse clears it.
                String pin = mPinEditText.getText().toString();
                String email = getArguments().getString(ARG_EMAIL);
                mActivity.getModel().getAccountManager().authenticatePin(new AuthPinRequest(pin).withEmail(email), null);
                mButton.setLoading(true);
                buttonPressAnalytics(getString(R.string.analytics_action_authpin_continue));
            }
        });

        mPinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next and done are consumed even when the button is disabled, so the keyboard's
                // default action does not run with an incomplete PIN.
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
        super.onResume();
        // The soft keyboard is hidden both when the screen appears and when it is left.
        hideSoftKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSoftKeyboard();
    }
}
