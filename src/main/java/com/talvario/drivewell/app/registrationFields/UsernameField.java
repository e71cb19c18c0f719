/*
 * Supplies the username row, saved to Profile.username, and fills it in from other fields when it
 * is empty. inflateField builds field_username, attaches the helper as TextWatcher and blur
 * listener, and applies the optional icon and divider. isValid is a minimum-length check against a
 * resource value. processFocusAutofill reacts to values from an email-type field or from a field
 * named "namePrimary". All text reads use mUsernameEditText, which is null until inflateField
 * runs.
 */
package com.talvario.drivewell.app.registrationFields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.RegistrationField;
import com.talvario.drivewell.app.RegistrationHelper;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.util.EmailUtils;

public class UsernameField extends RegistrationField {

    /**
     * Assigned in inflateField; before that every method that reads text would throw.
     */
    EditText mUsernameEditText;
    Context context;
    ImageView iv;
    RegistrationHelper registrationHelper;

    public UsernameField(String fieldName, Context context, LinearLayout linear,
                                  LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(fieldName, linear, inflater, registrationHelper);
        this.context = context;
        this.registrationHelper = registrationHelper;
    }

    @Override
    public EditText getEditText() {
        return mUsernameEditText;
    }

    @Override
    public boolean isValid() {
        // Trimmed length must reach the usernameMinLength resource. With a value of 3, "  ab "
        // trims to "ab" (2) and fails, while "abc" passes.
        return mUsernameEditText.getText().toString().trim().length()
                >= context.getResources().getInteger(R.integer.usernameMinLength);
    }

    @Override
    public Boolean isValidCustom() {
        // Null stands in for a Boolean result: there is no custom username check.
        return null;
    }

    @Override
    public boolean isEmpty() {
        // Whitespace-only text counts as empty because it is trimmed before matches("").
        return mUsernameEditText.getText().toString().trim().matches("");
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // Hidden only when hideWithFacebook is set and the helper's profile already has a non-null
        // username.
        return (hideWithFacebook && registrationHelper.p.username != null);
    }


    @Override
    public void inflateField() {
        displayHeader();

        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.field_username, linear, false);
        linear.addView(view);

        mUsernameEditText = (EditText) view.findViewById(R.id.registerUsernameEditText);
        mUsernameEditText.addTextChangedListener(registrationHelper);

        mUsernameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // On blur, passes this field and its trimmed username to the helper.
                    registrationHelper.notifyFieldsOnFocusChanged(UsernameField.this, mUsernameEditText.getText().toString().trim());
                }
            }
        });

        if (icon != null) {
            iv = (ImageView) view.findViewById(R.id.registerUsernameImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        lineAbove = view.findViewById(R.id.registerUsernameLine);
        if (showLineAbove) lineAbove.setVisibility(View.VISIBLE);

        displayFooter();
    }

    @Override
    public void fillProfile(Profile p) {
        // Stores the trimmed username, overwriting any earlier value.
        p.username = mUsernameEditText.getText().toString().trim();
    }

    @Override
    public boolean didFillProfile(Profile p) {
        // Returns registrationFragment's answer for the trimmed text unchanged.
        return registrationFragment.didFillProfileUsername(p, mUsernameEditText.getText().toString().trim());
    }


    @Override
    public void processFocusAutofill(RegistrationField focusedField, String fieldValue) {

        // The type check comes first, so an email-type field is handled there even if its field
        // name were "namePrimary".
        if (focusedField.getType().toString().equals("email")) {
            // If username is empty, email is not and valid, autofill it with first part of email
            if (EmailUtils.isValidEmail(fieldValue.trim()) && mUsernameEditText.getText().toString().isEmpty()) {
                // Keeps only the text before the first '@': "jdoe@host" gives "jdoe".
                String[] comptdEmail = fieldValue.split("@");
                // The emptiness test does not trim, so spaces already typed stop the autofill.
                // setText fires the helper's TextWatcher just as typing does.
                mUsernameEditText.setText(comptdEmail[0]);
                mUsernameEditText.setSelection(mUsernameEditText.getText().length());
            }

        } else if (focusedField.getFieldName().toString().equals("namePrimary")) {
            // If username is empty, namePrimary is not, autofill it with namePrimary
            if (!focusedField.isEmpty() && mUsernameEditText.getText().toString().isEmpty()) {
                // Copies the trimmed primary name as given, so "Jane" becomes the username "Jane".
                mUsernameEditText.setText(fieldValue.trim());
                // Moves the cursor to the end of the filled-in text.
                mUsernameEditText.setSelection(mUsernameEditText.getText().length());
            }
        }
    }
}
