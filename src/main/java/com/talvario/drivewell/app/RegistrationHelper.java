package com.talvario.drivewell.app;

import android.text.Editable;
import android.text.TextWatcher;

import com.talvario.drivewell.model.types.Profile;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins the fields of the registration form: it holds the profile being built (p), watches the
 * text of every field so that the form can enable Continue, and passes a field's value on to the
 * other fields when it loses focus, for their autofill.
 */
public class RegistrationHelper implements TextWatcher {
    public RegistrationFragment registrationFragment;
    public Profile p;

    private final List<RegistrationField> mFields = new ArrayList<>();

    public RegistrationHelper(RegistrationFragment registrationFragment, Profile p) {
        this.registrationFragment = registrationFragment;
        this.p = p;
    }

    /**
     * A field on the form, once it is inflated.
     */
    public void addField(RegistrationField field) {
        mFields.add(field);
    }

    public List<RegistrationField> getFields() {
        return mFields;
    }

    public void notifyFieldsOnFocusChanged(RegistrationField source, String value) {
        for (RegistrationField field : mFields) {
            if (field != source) {
                field.processFocusAutofill(source, value);
            }
        }
        registrationFragment.updateContinueButton();
    }

    /**
     * True when every field holds a valid value, or is optional and empty. A field's own verdict
     * (isValidCustom) overrides its standard check.
     */
    public boolean areFieldsValid() {
        for (RegistrationField field : mFields) {
            if (field.isEmpty()) {
                if (!field.isOptional()) {
                    return false;
                }
                continue;
            }
            Boolean custom = field.isValidCustom();
            if (custom != null ? !custom : !field.isValid()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        registrationFragment.updateContinueButton();
    }
}
