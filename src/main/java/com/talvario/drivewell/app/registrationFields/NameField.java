package com.talvario.drivewell.app.registrationFields;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvario.drivewell.app.RegistrationField;
import com.talvario.drivewell.app.RegistrationHelper;

/**
 * Base of the two name fields, which share the field_name layout; each subclass inflates it and
 * shows its own EditText as et.
 */
public abstract class NameField extends RegistrationField {
    protected EditText et;
    protected ImageView iv;
    protected Context context;
    protected RegistrationHelper registrationHelper;

    public NameField(String fieldName, Context context, LinearLayout linear,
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
    public boolean isEmpty() {
        return et.getText().toString().trim().isEmpty();
    }

    /**
     * Any name that is not blank.
     */
    @Override
    public boolean isValid() {
        return !isEmpty();
    }

    @Override
    public Boolean isValidCustom() {
        return null;
    }

    @Override
    public void processFocusAutofill(RegistrationField focusedField, String fieldValue) {
    }
}
