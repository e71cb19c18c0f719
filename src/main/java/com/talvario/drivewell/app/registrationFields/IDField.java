/*
 * Supplies the registration row for the opaque user ID. inflateField appends the field_id layout
 * to the shared LinearLayout, attaches the helper as the EditText's TextWatcher, and sends the
 * helper a focus-loss callback. It then shows the optional icon and divider. Every later check,
 * plus fillProfile and didFillProfile, reads the trimmed EditText text, so inflateField must run
 * first: et stays null until then.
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

public class IDField extends RegistrationField {
    EditText et;
    Context context;
    ImageView iv;
    RegistrationHelper registrationHelper;

    public IDField(String fieldName, Context context, LinearLayout linear,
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
        // Any non-blank text passes; this field has no length or format rule.
        return (!isEmpty());
    }

    @Override
    public Boolean isValidCustom() {
        // Returns null instead of a Boolean verdict, so this field gives no custom check result.
        return null;
    }

    @Override
    public boolean isEmpty() {
        // matches("") is true only for a zero-length string, so after trim() both empty and
        // all-whitespace input count as empty.
        return et.getText().toString().trim().matches("");
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // True only when the hideWithFacebook flag is set and the helper's profile already holds a
        // non-null opaqueUserId.
        return (hideWithFacebook && registrationHelper.p.opaqueUserId != null);
    }


    @Override
    public void inflateField() {
        displayHeader();

        // Inflated with attachToRoot false and then added by hand, so the row goes after the
        // list's current children.
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.field_id, linear, false);
        linear.addView(view);

        et = (EditText) view.findViewById(R.id.registerIDEditText);
        et.addTextChangedListener(registrationHelper);

        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only losing focus reports, and it passes the trimmed text; gaining focus does
                // nothing.
                if (!hasFocus) {
                    registrationHelper.notifyFieldsOnFocusChanged(IDField.this, et.getText().toString().trim());
                }
            }
        });

        if (icon != null) {
            iv = (ImageView) view.findViewById(R.id.registerIDImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        lineAbove = view.findViewById(R.id.registerIDLine);
        if (showLineAbove) lineAbove.setVisibility(View.VISIBLE);

        displayFooter();
    }

    @Override
    public void fillProfile(Profile p) {
        // Stores the trimmed text, so "  A12 " is saved as "A12".
        p.opaqueUserId = et.getText().toString().trim();
    }

    @Override
    public boolean didFillProfile(Profile p) {
        return registrationFragment.didFillProfileId(p, et.getText().toString().trim());
    }

    @Override
    public void processFocusAutofill(RegistrationField focusedField, String fieldValue){ return; }
}
