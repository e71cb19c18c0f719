/*
 * Full-screen invite dialog that shows either an email form or a Facebook connect button, chosen
 * by a DialogType kept in a static field. It must be created through newInstance, which sets the
 * reporting fragment, texts and type; an instance recreated by the framework closes itself in
 * onCreate. Sending pushes an invite and disables the button until an InviteFriendResponse arrives
 * from the Otto bus, which the dialog listens on only between onResume and onPause. A Facebook
 * dialog closes and opens the leaderboard when a resume finds login done, and every press and
 * result is logged through the fragment's analytics.
 */
package com.talvario.drivewell.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.DwFragment;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.InviteFriendRequest;
import com.talvario.drivewell.model.types.InviteFriendResponse;
import com.talvario.drivewell.model.util.EmailUtils;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

import java.util.Locale;

public class ContactDialog extends DialogFragment implements TextWatcher {

    ImageView dialogBadgeImage;
    TextView dialogTitle;
    TextView dialogMessage;
    TextView dialogSummary;

    String mTitle;
    String mMessage;
    DwFragment mAnalyticsFragment;
    String mAnalyticsTitle;
    DwApp mActivity;
    String mEmailPreFill;
    View mErrorView;
    EditText mEmailText;
    Button mSendButton;

    public enum DialogType {FacebookDialog, EmailDialog};
    /**
     * Static: newInstance writes it for the class, and onCreateDialog and onResume read it from
     * there.
     */
    static DialogType mType;

    Button closeButton;
    String TAG = "ContactDialog";
    /**
     * Tracks bus registration so onResume and onPause each register or unregister at most once per
     * cycle.
     */
    boolean mIsBusRegistered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated with its activity (the phone turned): newInstance did not run, and the
        // fragment it reports to went with the old activity, so it closes.
        if (mAnalyticsFragment == null) {
            // Turning showsDialog off means no dialog window is created for this instance, and
            // dismissAllowingStateLoss lets the removal go through even after state is saved.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mIsBusRegistered) {
            BusProvider.getInstance().unregister(this);
            mIsBusRegistered = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mIsBusRegistered) {
            BusProvider.getInstance().register(this);
            mIsBusRegistered = true;
        }

        // A resume that finds Facebook logged in while a Facebook dialog is showing logs success,
        // opens the leaderboard and closes this dialog.
        if (mActivity.facebookIsLoggedIn() && mType == DialogType.FacebookDialog) {
            mAnalyticsFragment.logResultAnalytics(mAnalyticsTitle,
                    getString(R.string.analytics_result_facebook_loggedin), 1);
            // Load Leaderboard
            mActivity.showFragment("LeaderboardFragment");
            dismiss();
        }
    }


    public static ContactDialog newInstance(DwFragment fragment, String title, String message, DialogType type, Context context) {
        ContactDialog f = new ContactDialog();
        f.mAnalyticsFragment = fragment;

        f.mTitle = (title != null)? title : "No titile";
        f.mMessage = (message != null)? message.trim() : "No message";
        // Written to the static field, not to f, so it affects every instance.
        mType = type;

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        // The analytics title chosen here labels every button and result event this dialog logs.
        if (mType == DialogType.EmailDialog) {
            mAnalyticsTitle = getString(R.string.analytics_invite_dialog_email);
        } else {
            mAnalyticsTitle = getString(R.string.analytics_invite_dialog_facebook);
        }

        // Cached here; onResume, the text watcher and hideKeyboard all use it, so they rely on
        // onCreateDialog having run first.
        mActivity = (DwApp) getActivity();
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.fragment_dialog_contact);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        closeButton = (Button) dialog.findViewById(R.id.close_button);
        closeButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAnalyticsFragment.buttonPressAnalytics(mAnalyticsTitle,
                            getString(R.string.analytics_action_close_button), 0);
                    hideKeyboard();
                    dismiss();
                }
            });

        dialogBadgeImage = (ImageView) dialog.findViewById(R.id.dialog_badge_image);
        dialogTitle = (TextView)dialog.findViewById(R.id.title);
        dialogTitle.setText(mTitle);
        dialogMessage = (TextView)dialog.findViewById(R.id.message_dialog);
        dialogMessage.setText(mMessage);
        dialogSummary = (TextView)dialog.findViewById(R.id.summaryDialog);

        // Setup the email specific items
        mErrorView = dialog.findViewById(R.id.errorLayout);
        mEmailText = (EditText)dialog.findViewById(R.id.customEmailEditText);
        // Every edit goes to onTextChanged, which hides the error view and recolors the send
        // button.
        mEmailText.addTextChangedListener(this);
        mEmailText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard sends exactly as the button does; returning true consumes
                // the action even when nothing is sent.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // A disabled send button (an invite being sent) takes no click.
                    if (mSendButton.isEnabled())
                        mSendButton.performClick(); // fake a click to that button
                    return true;
                }
                return false;
            }
        });
        // Assigned after the editor listener above, which reads it only when an action arrives.
        mSendButton = (Button)dialog.findViewById(R.id.send_email_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String emailTo = mEmailText.getText().toString();
                CLog.v(TAG, "Attempting to send email to: " + emailTo);
                // A valid address disables the button and shows the sending text until
                // onContactInvited restores the button on failure or closes the dialog on success.
                // An invalid address shows the error view, which the next edit hides.
                if (EmailUtils.isValidEmail(emailTo)) {
                    mAnalyticsFragment.buttonPressAnalytics(mAnalyticsTitle,
                            getString(R.string.analytics_action_send_invite_email), 1);
                    mSendButton.setText(getString(R.string.inviteSending));

                    // The same address is passed as both arguments of getInviteeByEmail.
                    InviteFriendRequest inviteRequest = new InviteFriendRequest(InviteFriendRequest.getInviteeByEmail(emailTo, emailTo));
                    // The outcome is handled in onContactInvited, which receives
                    // InviteFriendResponse events from the bus.
                    mActivity.getModel().getFriendManager().pushInvite(inviteRequest, null);

                    hideKeyboard();
                    mSendButton.setEnabled(false);
                    v = getView();
                }
                else {
                    mAnalyticsFragment.buttonPressAnalytics(mAnalyticsTitle,
                            getString(R.string.analytics_action_send_invite_email), -1);
                    mErrorView.setVisibility(View.VISIBLE);
                }
            }
        });

        dialogTitle.setBackgroundResource(R.drawable.badge_dialog_title);
        closeButton.setBackgroundResource(R.drawable.badge_dialog_close);

        Button fbConnect = (Button)dialog.findViewById(R.id.facebookConnect);
        fbConnect.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAnalyticsFragment.buttonPressAnalytics(mAnalyticsTitle,
                            getString(R.string.analytics_action_connect_facebook), 0);
                    mActivity.loginWithFacebook();
                }
            });

        View facebookLayout = dialog.findViewById(R.id.facebookLayout);
        View emailLayout = dialog.findViewById(R.id.emailLayout);

        if (mType == DialogType.EmailDialog) {
            dialogBadgeImage.setImageResource(R.drawable.mail_icon);
            emailLayout.setVisibility(View.VISIBLE);
            facebookLayout.setVisibility(View.GONE);

        }
        else {
            dialogBadgeImage.setImageResource(R.drawable.friend_invite_facebook_icon);
            emailLayout.setVisibility(View.GONE);
            facebookLayout.setVisibility(View.VISIBLE);
        }

        // Text given to preFillText before the dialog is built is placed here, with the cursor at
        // its end.
        if (mEmailPreFill != null) {
            mEmailText.setText(mEmailPreFill);
            mEmailText.setSelection(mEmailPreFill.length());
        }

        return dialog;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit clears a shown error; the button stays enabled either way and is only colored,
        // tool_bar when the address is valid and light_gray_1 when not.
        mErrorView.setVisibility(View.GONE);
        String emailText = mEmailText.getText().toString();
        if (EmailUtils.isValidEmail(emailText)) {
            mSendButton.setBackgroundColor(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.tool_bar));
        } else {
            mSendButton.setBackgroundColor(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.light_gray_1));
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Subscribe
    public void onContactInvited(InviteFriendResponse response) {
        // The first invitee names the person in both result dialogs, so the invitee list must not
        // be empty.
        InviteFriendRequest.Invitee invitee = response.invitees.get(0);
        if (response.success) {
            mAnalyticsFragment.logResultAnalytics(mAnalyticsTitle,
                    getString(R.string.analytics_result_invite_contact), 1);
            mActivity.showDialog(getString(R.string.contactsInvitedSuccessTitle),
                    String.format(Locale.getDefault(), getString(R.string.contactsInvitedSuccessBody), invitee.name), false, false);
            hideKeyboard();
            dismiss();

        }
        else {
            mAnalyticsFragment.logResultAnalytics(mAnalyticsTitle,
                    getString(R.string.analytics_result_invite_contact), -1);

            mActivity.showDialog(getString(R.string.contactsInvitedErrorTitle),
                    String.format(Locale.getDefault(), getString(R.string.contactsInvitedErrorBody), invitee.name), false, false);
            // Restores the button the send click disabled and relabeled, so the user can try
            // again.
            mSendButton.setEnabled(true);
            mSendButton.setText(getString(R.string.contactUsByEmailSend));

        }
    }

    protected void hideKeyboard() {
        // Before the email field exists, hiding the keyboard is left to the host fragment.
        if (mEmailText != null) {
            InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEmailText.getWindowToken(), 0);
        }
        else {
            mAnalyticsFragment.hideSoftKeyboard();
        }
    }

    public void preFillText(String text) {
        // Spaces are removed, so "a b" becomes "ab"; a null text throws NullPointerException.
        mEmailPreFill = text.replace(" ", "");
    }

}
