/*
 * Builds the registration row for a registration token stored in Profile.regToken. inflateField
 * inflates field_registration_token, registers the helper as TextWatcher and blur listener, then
 * applies the optional icon and divider. isValid needs only non-blank text, while isValidCustom
 * passes the trimmed token to registrationFragment. Every text-reading method needs inflateField
 * to have run first.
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

public class RegistrationTokenField extends RegistrationField {

    EditText et;
    Context context;
    ImageView iv;
    RegistrationHelper registrationHelper;

    public RegistrationTokenField(String fieldName, Context context, LinearLayout linear,
                                  LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(fieldName, linear, inflater, registrationHelper);
        this.context = context;
        this.registrationHelper = registrationHelper;
    }

    @Override
    public EditText getEditText() {
        return et;
    }

    @Override
    public boolean isValid() {
        // Uses equals("") rather than matches(""), with the same outcome: any non-blank token is
        // valid.
        return (!et.getText().toString().trim().equals(""));
    }

    @Override
    public Boolean isValidCustom() {
        // Whatever registrationFragment returns for the trimmed token, including null, is passed
        // back unchanged.
        return registrationFragment.isCustomValidRegToken(et.getText().toString().trim());
    }

    @Override
    public boolean isEmpty() {
        // True for empty or whitespace-only input, since trimming happens before the match.
        return et.getText().toString().trim().matches("");
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // True only when hideWithFacebook is set and the helper's profile regToken is non-null.
        return (hideWithFacebook && registrationHelper.p.regToken != null);
    }

    @Override
    public void inflateField() {
        displayHeader();

        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.field_registration_token, linear, false);
        linear.addView(view);

        et = (EditText) view.findViewById(R.id.registerTokenEditText);
        // The helper is added as a TextWatcher and so hears each edit to the token.
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Reports only on blur, with the trimmed token.
                    registrationHelper.notifyFieldsOnFocusChanged(RegistrationTokenField.this, et.getText().toString().trim());
                }
            }
        });

        if (icon != null) {
            iv = (ImageView) view.findViewById(R.id.registerTokenImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        lineAbove = view.findViewById(R.id.registerTokenLine);
        if (showLineAbove) lineAbove.setVisibility(View.VISIBLE);

        displayFooter();
    }

    @Override
    public void fillProfile(Profile p) {
        // The trimmed token replaces whatever regToken held before.
        p.regToken = et.getText().toString().trim();
    }

    @Override
    public boolean didFillProfile(Profile p) {
        // Delegates the check of the trimmed token to registrationFragment.
        return registrationFragment.didFillProfileRegToken(p, et.getText().toString().trim());
    }

    @Override
    public void processFocusAutofill(RegistrationField focusedField, String fieldValue){ return; }
}
