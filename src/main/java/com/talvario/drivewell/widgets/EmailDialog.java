package com.talvario.drivewell.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.util.EmailUtils;

/**
 * Asks for the user's e-mail address and saves it in the profile; the server's answer reaches the
 * bus as a Profile.
 */
public class EmailDialog extends DialogFragment {
    public static final String TAG = "EmailDialog";

    String mMessage;
    String mTitle;
    String mCancel;

    /**
     * @param title null for none
     */
    public static EmailDialog newInstance(Activity activity, String message, String title, String cancel) {
        EmailDialog dialog = new EmailDialog();
        dialog.mMessage = message;
        dialog.mTitle = title;
        dialog.mCancel = cancel;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText email = new EditText(getActivity());
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setHint(R.string.email_dialog_hint);
        final Model model = ((DwApplication) getActivity().getApplication()).getModel();
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(mTitle)
                .setMessage(mMessage)
                .setView(email)
                .setPositiveButton(R.string.OK, null)
                .setNegativeButton(mCancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        final String address = email.getText().toString().trim();
                        if (!EmailUtils.isValidEmail(address)) {
                            email.setError(getString(R.string.contact_email_invalid));
                            return;
                        }
                        model.getAccountManager().loadProfile(new Callback<Profile>() {
                            @Override
                            public void post(Profile profile) {
                                if (profile == null) {
                                    profile = new Profile();
                                }
                                profile.email = address;
                                model.getAccountManager().pushProfile(profile, null);
                            }
                        });
                        dialog.dismiss();
                    }
                });
            }
        });
        return dialog;
    }
}
