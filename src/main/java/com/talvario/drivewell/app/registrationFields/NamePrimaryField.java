/*
 * Turns NameField into the primary-name row, saved as Profile.namePrimary. It inflates the shared
 * field_name layout but shows and uses only the EditText with id registerNamePrimaryEditText. It
 * applies a text style chosen by the type string. When an email field reports its value, this
 * field fills itself with the part before the '@' if it is still empty.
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

public class NamePrimaryField extends NameField {

    public NamePrimaryField(String fieldName, Context context, LinearLayout linear,
                            LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(fieldName, context, linear, inflater, registrationHelper);
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // True only when hideWithFacebook is set and the helper's profile already carries a
        // non-null namePrimary.
        return (hideWithFacebook && registrationHelper.p.namePrimary != null);
    }

    @Override
    public void inflateField() {
        displayHeader();

        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.field_name, linear, false);
        linear.addView(view);

        // NameSecondaryField inflates this same layout with a different EditText id, so each name
        // field makes only its own EditText visible.
        et = (EditText) view.findViewById(R.id.registerNamePrimaryEditText);
        et.setVisibility(View.VISIBLE);
        et.addTextChangedListener(registrationHelper);

        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    registrationHelper.notifyFieldsOnFocusChanged(NamePrimaryField.this, et.getText().toString().trim());
                }
            }
        });
        if (icon != null) {
            iv = (ImageView) view.findViewById(R.id.registerNameImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        lineAbove = view.findViewById(R.id.registerNameLine);
        if (showLineAbove) lineAbove.setVisibility(View.VISIBLE);

        // Only the exact strings "primary" and "secondary" pick a style; any other type keeps the
        // layout's default appearance.
        if (type.equals("primary")) {
            et.setTextAppearance(context, R.style.namePrimary);
        } else if (type.equals("secondary")) {
            et.setTextAppearance(context, R.style.nameSecondary);
        }

        displayFooter();
    }

    @Override
    public void fillProfile(Profile p) {
        // Trimmed before storing, so surrounding spaces never reach the profile.
        p.namePrimary = et.getText().toString().trim();
    }

    public boolean didFillProfile(Profile p) {
        // Delegates to registrationFragment with the trimmed text and returns the result as is.
        return registrationFragment.didFillProfileNamePrimary(p, et.getText().toString().trim());
    }

    @Override
    public void processFocusAutofill(RegistrationField focusedField, String fieldValue) {
        // The source field is recognised by its type string, not by its field name.
        if (focusedField.getType().toString().equals("email")) {
            // First name autofilled with first part of email
            if (EmailUtils.isValidEmail(fieldValue.trim()) && et.getText().toString().isEmpty()) {
                // Element 0 is the text before the first '@'; for "jdoe@host" that is "jdoe".
                String[] comptdEmail = fieldValue.split("@");
                // The emptiness check above does not trim, so a value of only spaces blocks
                // autofill. setText also fires the helper's TextWatcher, just as typing would.
                et.setText(comptdEmail[0]);
                // Puts the cursor after the filled-in text.
                et.setSelection(et.getText().length());
            }
        }
    }

}
