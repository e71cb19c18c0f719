package com.talvario.drivewell.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.registrationFields.EmailField;
import com.talvario.drivewell.app.registrationFields.IDField;
import com.talvario.drivewell.app.registrationFields.LocalChapterField;
import com.talvario.drivewell.app.registrationFields.NamePrimaryField;
import com.talvario.drivewell.app.registrationFields.NameSecondaryField;
import com.talvario.drivewell.app.registrationFields.PhoneNumberField;
import com.talvario.drivewell.app.registrationFields.PolicyNumberField;
import com.talvario.drivewell.app.registrationFields.RegistrationTokenField;
import com.talvario.drivewell.app.registrationFields.UsernameField;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.widgets.StandardButtonHelper;

/**
 * The registration form of a new user: e-mail and the profile's values that the app's settings
 * choose (as on the edit-profile screen), with a link that explains why the e-mail is needed and
 * one for returning users. Continue is enabled while every field is valid and leads to the terms,
 * which register the profile. A profile handed in as argument "profile" (a Facebook sign-up) is
 * the start: its token goes along, and the fields it already fills are left out.
 */
public class RegistrationFragment extends DwFragment {
    public static final String TAG = "RegistrationFragment";
    static final String ARG_PROFILE = "profile";

    public RegistrationHelper registrationHelper;
    EmailField mEmailField;
    StandardButtonHelper mButton;

    public static RegistrationFragment newInstance() {
        RegistrationFragment fragment = new RegistrationFragment();
        CLog.v(TAG, "RegistrationFragment newInstance");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_registration;
        mTitleResId = R.string.menu_registration;
        mShowMenuManualRecord = false;
        mAnalyticsTitle = getString(R.string.analytics_registration);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Profile profile = getArguments() == null ? null : (Profile) getArguments().getParcelable(ARG_PROFILE);
        registrationHelper = new RegistrationHelper(this, profile != null ? profile : new Profile());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        LinearLayout linear = (LinearLayout) mFragmentView.findViewById(R.id.registerFieldsLayout);

        mButton = new StandardButtonHelper(mFragmentView, R.id.standardButtonLayout,
                R.id.standardButtonText, R.id.standardButtonLoading);
        mButton.setEnabled(false);

        EmailField email = new EmailField("email", mActivity, linear, inflater, registrationHelper);
        email.setFieldName("email");
        if (addField(email)) {
            mEmailField = email;
        }
        // the settings that choose the edit-profile screen's items choose the same values here
        if (isEnabled(R.bool.isProfileNamePrimaryEnabled)) {
            NamePrimaryField name = new NamePrimaryField("primary", mActivity, linear, inflater, registrationHelper);
            name.setFieldName("namePrimary");
            addField(name);
        }
        if (isEnabled(R.bool.isProfileNameSecondaryEnabled) || isEnabled(R.bool.isProfileLastNameEnabled)) {
            addField(new NameSecondaryField("secondary", mActivity, linear, inflater, registrationHelper));
        }
        if (isEnabled(R.bool.isProfileUsernameEnabled)) {
            UsernameField username = new UsernameField("username", mActivity, linear, inflater, registrationHelper);
            username.setFieldName("username");
            addField(username);
        }
        if (isEnabled(R.bool.isProfileMobileEnabled)) {
            addField(new PhoneNumberField("phone", mActivity, linear, inflater, registrationHelper));
        }
        if (isEnabled(R.bool.isProfileIDEnabled)) {
            addField(new IDField("id", mActivity, linear, inflater, registrationHelper));
        }
        if (isEnabled(R.bool.isProfilePolicyNumberEditableEnabled) || isEnabled(R.bool.isProfilePolicyNumberUneditableEnabled)) {
            addField(new PolicyNumberField("policyNumber", mActivity, linear, inflater, registrationHelper));
        }
        if (isEnabled(R.bool.isProfileLocalChapterEnabled) || isEnabled(R.bool.isProfileGroupIdEditableEnabled)
                || isEnabled(R.bool.isProfileGroupIdUneditableEnabled)) {
            addField(new LocalChapterField("localChapter", mActivity, linear, inflater, registrationHelper));
        }
        if (isEnabled(R.bool.enableRegToken)) {
            addField(new RegistrationTokenField("regToken", mActivity, linear, inflater, registrationHelper));
        }

        new ClickableTv("whyEmail", R.string.registerWhyEmail, null, null, false, true,
                mActivity, this, mEmailField, inflater, mFragmentView);
        new ClickableTv("returningUser", R.string.registerReturningUser, null, null, true, true,
                mActivity, this, mEmailField, inflater, mFragmentView);

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinue();
            }
        });
        updateContinueButton();
    }

    private boolean isEnabled(int boolResId) {
        return getResources().getBoolean(boolResId);
    }

    /**
     * Inflates the field unless the profile from Facebook already holds its value; returns
     * whether it is on the form.
     */
    private boolean addField(RegistrationField field) {
        field.setHideWithFacebook(true);
        if (field.hideFieldWithFacebook()) {
            return false;
        }
        field.inflateField();
        registrationHelper.addField(field);
        return true;
    }

    void updateContinueButton() {
        if (mButton != null) {
            mButton.setEnabled(registrationHelper.areFieldsValid());
        }
    }

    void onContinue() {
        if (!registrationHelper.areFieldsValid()) {
            return;
        }
        Profile p = registrationHelper.p;
        for (RegistrationField field : registrationHelper.getFields()) {
            field.fillProfile(p);
            if (!field.didFillProfile(p) && !field.isOptional()) {
                CLog.w(TAG, "not filled: " + field.getFieldName());
                field.getEditText().requestFocus();
                return;
            }
        }
        buttonPressAnalytics(getString(R.string.analytics_action_reg1_continue));
        hideSoftKeyboard();
        // a profile with its own terms (a client's handle) gets those, a new trial the trial's
        if (TextUtils.isEmpty(p.handleSuffix)) {
            mActivity.showFragment(RegisterTermsFragment.TAG, getProfileBundle(p, RegisterTermsFragment.TAG));
        } else {
            mActivity.showFragment(TermsAndConditionsFragment.TAG, TermsAndConditionsFragment.newInstance(p));
        }
    }

    /**
     * A field reports here the value it put into the profile; true when the profile holds it.
     */
    private static boolean filled(String inProfile, String value) {
        return !TextUtils.isEmpty(value) && value.equals(inProfile);
    }

    public boolean didFillProfileEmail(Profile p, String value) {
        return filled(p.email, value);
    }

    public boolean didFillProfileId(Profile p, String value) {
        return filled(p.opaqueUserId, value);
    }

    public boolean didFillProfileLocalChapter(Profile p, String value) {
        return filled(p.groupId, value);
    }

    public boolean didFillProfileNamePrimary(Profile p, String value) {
        return filled(p.namePrimary, value);
    }

    public boolean didFillProfileNameSecondary(Profile p, String value) {
        return filled(p.nameSecondary, value);
    }

    public boolean didFillProfilePhoneNumber(Profile p, String value) {
        return filled(p.mobile, value);
    }

    public boolean didFillProfilePolicyNumber(Profile p, String value) {
        return filled(p.policyNumber, value);
    }

    public boolean didFillProfileRegToken(Profile p, String value) {
        return filled(p.regToken, value);
    }

    public boolean didFillProfileUsername(Profile p, String value) {
        return filled(p.username, value);
    }

    public boolean didFillProfileVehicleRegistration(Profile p, String value) {
        return filled(p.primaryVehicleRegistration, value);
    }

    public boolean didFillProfileZip(Profile p, String value) {
        return filled(p.zip, value);
    }

    /**
     * A form with rules of its own for these values overrides these; null leaves the field's own
     * check in force.
     */
    public Boolean isCustomValidPhoneNumber(String value) {
        return null;
    }

    public Boolean isCustomValidRegToken(String value) {
        return null;
    }

    public Boolean isCustomValidVehicleRegistration(String value) {
        return null;
    }

    public Boolean isCustomValidZip(String value) {
        return null;
    }
}
