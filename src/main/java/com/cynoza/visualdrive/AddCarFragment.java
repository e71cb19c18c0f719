/*
 * Collects a car's name and license plate and builds a vehicle from them. configureUI finds the
 * two input fields in the fragment view and attaches one shared text watcher, so that every edit
 * in either field re-runs isFormValid and enables or disables mButton. getVehicle then wraps the
 * field text in a car-type Vehicle. configureUI must run before isFormValid or getVehicle, because
 * both read the fields it assigns.
 */
package com.cynoza.visualdrive;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.talvario.drivewell.app.AddVehicleFragment;
import com.talvario.drivewell.datamodel.types.Vehicle;
import com.talvario.drivewell.datamodel.types.VehicleType;

public final class AddCarFragment extends AddVehicleFragment {
    private EditText nameField;
    private EditText licenseField;

    public static AddCarFragment create(){
        return new AddCarFragment();
    }

    public final void configureUI() {
        nameField = mFragmentView.findViewById(R.id.name);
        licenseField = mFragmentView.findViewById(R.id.license);
        TextWatcher textWatcher = new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Runs on each character change, so the button state always follows the current
                // contents of both fields.
                mButton.setEnabled(isFormValid());
            }
        };
        nameField.addTextChangedListener(textWatcher);
        licenseField.addTextChangedListener(textWatcher);
    }

    public final boolean isFormValid() {
        // Because the text is trimmed, input made only of spaces counts as empty: "  " trims to
        // length 0 and the form is invalid.
        return nameField.getText().toString().trim().length() >= 1 && licenseField.getText().toString().trim().length() >= 1;
    }

    public final Vehicle getVehicle() {
        // The text is passed without trimming, so " AB12 " keeps its surrounding spaces here.
        return new Vehicle(0, null, licenseField.getText().toString(), null, null, null, nameField.getText().toString(), 0.0f, VehicleType.CAR, true, 0, 0, null, null, null, null, false, null, null, null);
    }

}
