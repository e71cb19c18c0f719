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

/**
 * The e-mail address of the new account. Its type is "email", which the other fields' autofill
 * looks for when it loses focus. mEmailEditText exists once inflateField has run.
 */
public class EmailField extends RegistrationField {
    public EditText mEmailEditText;
    Context context;
    ImageView iv;
    RegistrationHelper registrationHelper;

    public EmailField(String fieldName, Context context, LinearLayout linear,
                      LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(fieldName, linear, inflater, registrationHelper);
        this.context = context;
        this.registrationHelper = registrationHelper;
    }

    @Override
    public EditText getEditText() {
        return mEmailEditText;
    }

    @Override
    public boolean isValid() {
        return EmailUtils.isValidEmail(mEmailEditText.getText());
    }

    @Override
    public Boolean isValidCustom() {
        return null;
    }

    @Override
    public boolean isEmpty() {
        return mEmailEditText.getText().toString().trim().isEmpty();
    }

    @Override
    public boolean hideFieldWithFacebook() {
        return (hideWithFacebook && registrationHelper.p.email != null);
    }

    @Override
    public void inflateField() {
        displayHeader();

        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.field_email, linear, false);
        linear.addView(view);

        mEmailEditText = (EditText) view.findViewById(R.id.registerEmailEditText);
        mEmailEditText.addTextChangedListener(registrationHelper);
        mEmailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    registrationHelper.notifyFieldsOnFocusChanged(EmailField.this, mEmailEditText.getText().toString().trim());
                }
            }
        });

        if (icon != null) {
            iv = (ImageView) view.findViewById(R.id.registerEmailImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        lineAbove = view.findViewById(R.id.registerEmailLine);
        if (showLineAbove) lineAbove.setVisibility(View.VISIBLE);

        displayFooter();
    }

    @Override
    public void fillProfile(Profile p) {
        p.email = mEmailEditText.getText().toString().trim();
    }

    @Override
    public boolean didFillProfile(Profile p) {
        return registrationFragment.didFillProfileEmail(p, mEmailEditText.getText().toString().trim());
    }

    @Override
    public void processFocusAutofill(RegistrationField focusedField, String fieldValue) {
    }
}
