/*
 * Supplies the registration row for a mobile number, saved to Profile.mobile. After inflateField
 * builds the field_phone row and wires the helper, there are two checks. isValid tests only the
 * trimmed length against an integer resource, while isValidCustom defers to registrationFragment.
 * As with the other rows, et is null until inflateField has run.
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

public class PhoneNumberField extends RegistrationField {
    EditText et;
    Context context;
    ImageView iv;
    RegistrationHelper registrationHelper;

    public PhoneNumberField(String fieldName, Context context, LinearLayout linear,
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
        // Compares the trimmed length with the mobileMinLength resource, so spaces and dashes
        // inside the number count. If that resource were 10, "555 123 4567" (12 chars) passes and
        // "5551234" (7) fails.
        return et.getText().toString().trim().length() >= context.getResources().getInteger(R.integer.mobileMinLength);
    }

    @Override
    public Boolean isValidCustom() {
        // Custom validation of the trimmed number is delegated, and its Boolean result, possibly
        // null, is returned as is.
        return registrationFragment.isCustomValidPhoneNumber(et.getText().toString().trim());
    }

    @Override
    public boolean isEmpty() {
        // Blank and whitespace-only input both count as empty, since the text is trimmed before
        // matches("").
        return et.getText().toString().trim().matches("");
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // True only if hideWithFacebook is set and the helper's profile mobile is non-null.
        return (hideWithFacebook && registrationHelper.p.mobile != null);
    }

    @Override
    public void inflateField() {
        displayHeader();

        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.field_phone, linear, false);
        linear.addView(view);

        et = (EditText) view.findViewById(R.id.registerPhoneEditText);
        // The helper receives every text edit as this field's TextWatcher.
        et.addTextChangedListener(registrationHelper);

        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Fires only on blur, passing this field and the trimmed number.
                    registrationHelper.notifyFieldsOnFocusChanged(PhoneNumberField.this, et.getText().toString().trim());
                }
            }
        });

        if (icon != null) {
            iv = (ImageView) view.findViewById(R.id.registerPhoneImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        lineAbove = view.findViewById(R.id.registerPhoneLine);
        if (showLineAbove) lineAbove.setVisibility(View.VISIBLE);

        displayFooter();
    }

    @Override
    public void fillProfile(Profile p) {
        // Saves the trimmed number as typed; no digits are stripped or reformatted.
        p.mobile = et.getText().toString().trim();
    }

    @Override
    public boolean didFillProfile(Profile p) {
        return registrationFragment.didFillProfilePhoneNumber(p, et.getText().toString().trim());
    }

    @Override
    public void processFocusAutofill(RegistrationField focusedField, String fieldValue){ return; }
}
