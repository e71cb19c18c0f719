/*
 * Registration form field for the primary vehicle registration. inflateField builds the row from
 * its layout and keeps the EditText in et. It also wires that EditText to the shared
 * RegistrationHelper, both as text watcher and as the target of focus-loss notifications. The
 * validity, emptiness, custom-check and profile methods all read the trimmed text of et, so
 * inflateField must run before any of them or they meet a null et. Validity here only asks for
 * non-empty text, while the custom check and the profile comparison are delegated to
 * registrationFragment.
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

public class VehicleRegistrationField extends RegistrationField
{
    EditText et;
    ImageView iv;
    Context context;
    RegistrationHelper registrationHelper;

    public VehicleRegistrationField(String name, Context context, LinearLayout linear, LayoutInflater inflater,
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

    /**
     * Values broadcast from other fields are ignored, so nothing in this field is filled from
     * them.
     */
    @Override
    public void processFocusAutofill(RegistrationField field, String str)
    {
    }

    @Override
    public boolean isValid()
    {
        return (!isEmpty());
    }

    /**
     * Also true for input made only of whitespace, since the text is trimmed before it is matched
     * against the empty pattern.
     */
    @Override
    public boolean isEmpty()
    {
        return (et.getText().toString().trim().matches(""));
    }

    /**
     * Hidden only when the superclass flag hideWithFacebook is set and the helper's p already
     * holds a non-null primaryVehicleRegistration.
     */
    @Override
    public boolean hideFieldWithFacebook()
    {
        return (hideWithFacebook && (registrationHelper.p.primaryVehicleRegistration != null));
    }

    @Override
    public void inflateField() {
        displayHeader();

        RelativeLayout relative = (RelativeLayout)inflater.inflate(R.layout.field_vehicle_registration, linear, false);
        linear.addView(relative);

        // notify the other fields with the entered value when this field loses focus
        et = (EditText)relative.findViewById(R.id.registerVehicleRegistrationEditText);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only the loss of focus broadcasts, so other fields get the final trimmed value
                // once per visit, while each keystroke goes to the helper as text watcher instead.
                if (!hasFocus) {
                    String str = et.getText().toString().trim();
                    registrationHelper.notifyFieldsOnFocusChanged(VehicleRegistrationField.this, str);
                }
            }
        });

        // display icon
        if(icon != null) {
            iv = (ImageView)relative.findViewById(R.id.registerVehicleRegistrationImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        // display line above if set
        lineAbove = relative.findViewById(R.id.registerVehicleRegistrationLine);
        if(showLineAbove) {
            lineAbove.setVisibility(View.VISIBLE);
        }

        displayFooter();

    }

    @Override
    public Boolean isValidCustom() {
        String str = et.getText().toString().trim();
        Boolean isValidCustom = registrationFragment.isCustomValidVehicleRegistration(str);
        return (isValidCustom);
    }

    @Override
    public void fillProfile(Profile p) {
        p.primaryVehicleRegistration = et.getText().toString().trim();
    }

    @Override
    public boolean didFillProfile(Profile p){
        String s = et.getText().toString().trim();
        return (registrationFragment.didFillProfileVehicleRegistration(p,  s));
    }
}
