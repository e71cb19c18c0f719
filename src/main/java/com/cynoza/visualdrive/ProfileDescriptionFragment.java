/*
 * Builds the multi-line profile summary shown in mProfileDescription. setProfileDescription goes
 * through a fixed sequence of profile fields and skips any that are empty or null. appendLabeled
 * writes each remaining field as one line. Group ID and email are written without labels, and a
 * non-empty email is followed by an extra blank line that separates it from the labeled fields
 * below.
 */
package com.cynoza.visualdrive;

import android.text.TextUtils;

import com.talvario.drivewell.app.ProfileFragment;
import com.talvario.drivewell.model.types.Profile;

import java.text.SimpleDateFormat;

public final class ProfileDescriptionFragment extends ProfileFragment {
    public static ProfileDescriptionFragment create(){
        return new ProfileDescriptionFragment();
    }

    @Override
    protected final void setProfileDescription(Profile profile) {
        StringBuilder description = new StringBuilder();

        if (!TextUtils.isEmpty(profile.groupId)) {
            appendLabeled(description, null, profile.groupId);
        }

        if (!TextUtils.isEmpty(profile.email)) {
            appendLabeled(description, null, profile.email);
            // The extra newline follows only a written email, so when the email is empty there is
            // no blank line.
            description.append("\n");
        }

        if (!TextUtils.isEmpty(profile.mobile)) {
            appendLabeled(description, getString(R.string.profile_mobile), profile.mobile);
        }
        if (profile.birthDate != null) {
            // The date is formatted with pattern yyyy-MM-dd, giving a four-digit year followed by
            // a two-digit month and a two-digit day.
            appendLabeled(description, getString(R.string.profile_birthday), new SimpleDateFormat("yyyy-MM-dd")
                    .format(profile.birthDate));
        }
        if (!TextUtils.isEmpty(profile.opaqueUserId)) {
            appendLabeled(description, getString(R.string.profile_id), profile.opaqueUserId);
        }
        if (!TextUtils.isEmpty(profile.policyNumber)) {
            appendLabeled(description, getString(R.string.profile_policy_number), profile.policyNumber);
        }


        mProfileDescription.setText(description.toString());
    }

    private void appendLabeled(StringBuilder builder, String label, String value) {
        // With label "Mobile" and value "555", the line is "Mobile: 555\n"; a null or empty label
        // gives just "555\n".
        if (!TextUtils.isEmpty(label)) {
            builder.append(label).append(": ");
        }
        builder.append(value).append("\n");
    }
}
