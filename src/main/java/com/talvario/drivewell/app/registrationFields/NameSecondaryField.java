/*
 * Sets up NameField as the secondary-name row, whose trimmed text is copied to
 * Profile.nameSecondary. It inflates the same field_name layout as NamePrimaryField but reveals
 * the registerNameSecondaryEditText instead. It wires the helper as a TextWatcher and blur
 * callback, like the other rows. It sets no type-based text style.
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
import com.talvario.drivewell.app.RegistrationHelper;
import com.talvario.drivewell.model.types.Profile;

public class NameSecondaryField extends NameField {

    public NameSecondaryField(String fieldName, Context context, LinearLayout linear,
                                   LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(fieldName, context, linear, inflater, registrationHelper);
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // Hidden only when hideWithFacebook is true and the helper's profile nameSecondary is
        // already non-null.
        return (hideWithFacebook) && registrationHelper.p.nameSecondary != null;
    }

    @Override
    public void inflateField() {
        displayHeader();

        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.field_name, linear, false);
        linear.addView(view);

        // Picks the secondary EditText from the shared layout and makes it visible, leaving the
        // primary one alone.
        et = (EditText) view.findViewById(R.id.registerNameSecondaryEditText);
        et.setVisibility(View.VISIBLE);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Reports this field and its trimmed text when focus is lost.
                    registrationHelper.notifyFieldsOnFocusChanged(NameSecondaryField.this, et.getText().toString().trim());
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

        displayFooter();
    }

    @Override
    public void fillProfile(Profile p) {
        // Overwrites nameSecondary with the trimmed text each time it is called.
        p.nameSecondary = et.getText().toString().trim();
    }

    public boolean didFillProfile(Profile p) {
        // Passes the trimmed text to registrationFragment, which decides whether the profile
        // already holds it.
        return registrationFragment.didFillProfileNameSecondary(p, et.getText().toString().trim());
    }
}
