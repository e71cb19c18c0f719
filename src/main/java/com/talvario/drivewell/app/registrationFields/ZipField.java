/*
 * Registration form field for the zip code. inflateField inflates the row, stores the EditText in
 * et and hooks it to the shared RegistrationHelper for text changes and focus-loss notices. Every
 * check reads the trimmed text of et, so inflateField must run first. Validity is a fixed-length
 * test, the custom check and the profile comparison go to registrationFragment, and fillProfile
 * writes the trimmed text into the given profile's zip.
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

public class ZipField extends RegistrationField
{
    EditText et;
    ImageView iv;
    Context context;
    RegistrationHelper registrationHelper;

    public ZipField(String name, Context context, LinearLayout linear, LayoutInflater inflater,
            RegistrationHelper registrationHelper)
    {
        super(name, linear, inflater, registrationHelper);
        this.context = context;
        this.registrationHelper = registrationHelper;
    }

    @Override
    public EditText getEditText()
    {
        return (et);
    }

    @Override
    public void processFocusAutofill(RegistrationField field, String str)
    {
    }

    /**
     * Only the trimmed length counts: " 12345 " passes with length 5, while "1234" or "123456"
     * fail; the characters themselves are not inspected.
     */
    @Override
    public boolean isValid()
    {
        return (et.getText().toString().trim().length() == 5);
    }

    @Override
    public boolean isEmpty()
    {
        return (et.getText().toString().trim().matches(""));
    }

    /**
     * Hidden only when hideWithFacebook is set and the helper's p already carries a non-null zip.
     */
    @Override
    public boolean hideFieldWithFacebook()
    {
        return (hideWithFacebook && (registrationHelper.p.zip != null));
    }

    @Override
    public void inflateField() {
        displayHeader();

        RelativeLayout relative = (RelativeLayout)inflater.inflate(R.layout.field_zip, linear, false);
        linear.addView(relative);

        // notify the other fields with the entered value when this field loses focus
        et = (EditText)relative.findViewById(R.id.edittext_zipcode);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus loss the trimmed text is handed to the helper together with this field,
                // so a receiver can tell which field sent it.
                if (!hasFocus) {
                    String str = et.getText().toString().trim();
                    registrationHelper.notifyFieldsOnFocusChanged(ZipField.this, str);
                }
            }
        });

        // display icon
        if(icon != null) {
            iv = (ImageView)relative.findViewById(R.id.registerZipImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        // display line above if set
        lineAbove = relative.findViewById(R.id.registerZipLine);
        if(showLineAbove) {
            lineAbove.setVisibility(View.VISIBLE);
        }

        displayFooter();

    }

    @Override
    public Boolean isValidCustom() {
        String str = et.getText().toString().trim();
        Boolean isValidCustom = registrationFragment.isCustomValidZip(str);
        return (isValidCustom);
    }

    /**
     * Writes the trimmed text as it is, with no validity check, so an empty field stores an empty
     * string.
     */
    @Override
    public void fillProfile(Profile p) {
        p.zip = et.getText().toString().trim();
    }

    @Override
    public boolean didFillProfile(Profile p){
        String s = et.getText().toString().trim();
        return (registrationFragment.didFillProfileZip(p,  s));
    }
}
