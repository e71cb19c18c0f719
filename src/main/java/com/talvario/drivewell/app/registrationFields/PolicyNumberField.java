/*
 * Builds the registration row for an insurance policy number and copies its trimmed text into
 * Profile.policyNumber. inflateField appends field_policy_number to the shared LinearLayout, then
 * registers the helper for text changes and for blur events. It shows the icon or top divider only
 * when configured. The EditText is assigned only during inflation, so getEditText returns null
 * before that and the text-reading methods would fail.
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

public class PolicyNumberField extends RegistrationField {

    EditText et;
    Context context;
    ImageView iv;
    RegistrationHelper registrationHelper;

    public PolicyNumberField(String fieldName, Context context, LinearLayout linear,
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
        // Validity is just non-emptiness; the policy number has no format rule.
        return (!isEmpty());
    }

    @Override
    public Boolean isValidCustom() {
        // Null, not a Boolean: no custom check exists for this field.
        return null;
    }

    @Override
    public boolean isEmpty() {
        // A trimmed value that is exactly "" matches, so only-whitespace input is empty.
        return et.getText().toString().trim().matches("");
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // Returns true only when hideWithFacebook is set and the helper's profile already has a
        // non-null policyNumber.
        return (hideWithFacebook && registrationHelper.p.policyNumber != null);
    }


    @Override
    public void inflateField() {
        displayHeader();

        // Not attached during inflation; addView then appends the row after existing children.
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.field_policy_number, linear, false);
        linear.addView(view);

        et = (EditText) view.findViewById(R.id.registerPolicyNumberEditText);
        et.addTextChangedListener(registrationHelper);

        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // On losing focus, passes this field and the trimmed policy number to the
                    // helper.
                    registrationHelper.notifyFieldsOnFocusChanged(PolicyNumberField.this, et.getText().toString().trim());
                }
            }
        });

        if (icon != null) {
            iv = (ImageView) view.findViewById(R.id.registerPolicyNumberImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        lineAbove = view.findViewById(R.id.registerPolicyNumberLine);
        // The divider above stays at its layout default unless showLineAbove is set.
        if (showLineAbove) lineAbove.setVisibility(View.VISIBLE);

        displayFooter();
    }

    @Override
    public void fillProfile(Profile p) {
        p.policyNumber = et.getText().toString().trim();
    }

    @Override
    public boolean didFillProfile(Profile p) {
        // Returns registrationFragment's verdict for the trimmed text unchanged.
        return registrationFragment.didFillProfilePolicyNumber(p, et.getText().toString().trim());
    }

    @Override
    public void processFocusAutofill(RegistrationField focusedField, String fieldValue){ return; }
}
