/*
 * Builds the list of profile rows offered for editing from boolean resource flags. addProfileItems
 * checks each flag through isProfileItemEnabled and appends the matching item to mProfileItems.
 * The list order is therefore fixed by the order of the checks here, from email through local
 * chapter, and not by the flags. create returns a new instance and is what DwApp uses for the
 * "EditProfileFragment" tag.
 */
package com.cynoza.visualdrive;

import com.talvario.drivewell.app.EditProfileFragment;

public final class EditProfileItemsFragment extends EditProfileFragment {

    public static EditProfileItemsFragment create(){
        return new EditProfileItemsFragment();
    }

    @Override
    protected final void addProfileItems() {
        if (isProfileItemEnabled(R.bool.isProfileEmailEnabled)) {
            mProfileItems.add(new EmailProfileItem());
        }
        // Group ID has an editable and an uneditable flag. Either one adds a single item, and when
        // both are on, one item is still added. The || short-circuits, so the uneditable flag is
        // read only when the editable one is off.
        if (isProfileItemEnabled(R.bool.isProfileGroupIdEditableEnabled) ||
                isProfileItemEnabled(R.bool.isProfileGroupIdUneditableEnabled)){
            mProfileItems.add(new GroupIdProfileItem());
        }
        if (isProfileItemEnabled(R.bool.isProfileUsernameEnabled)) {
            mProfileItems.add(new UsernameProfileItem());
        }
        if (isProfileItemEnabled(R.bool.isProfileMobileEnabled)) {
            mProfileItems.add(new MobileProfileItem());
        }
        if (isProfileItemEnabled(R.bool.isProfileBirthdayEnabled)) {
            mProfileItems.add(new BirthdayProfileItem());
        }
        if (isProfileItemEnabled(R.bool.isProfileIDEnabled)) {
            mProfileItems.add(new IDProfileItem());
        }
        // Same rule as group ID: the editable or uneditable policy number flag adds exactly one
        // item.
        if (isProfileItemEnabled(R.bool.isProfilePolicyNumberEditableEnabled) ||
                isProfileItemEnabled(R.bool.isProfilePolicyNumberUneditableEnabled)) {
            mProfileItems.add(new PolicyNumberProfileItem());
        }
        if (isProfileItemEnabled(R.bool.isProfileFirstNameEnabled)) {
            mProfileItems.add(new FirstNameProfileItem());
        }
        if (isProfileItemEnabled(R.bool.isProfileLastNameEnabled)) {
            mProfileItems.add(new LastNameProfileItem());
        }
        if (isProfileItemEnabled(R.bool.isProfileNamePrimaryEnabled)) {
            mProfileItems.add(new NamePrimaryProfileItem());
        }
        if (isProfileItemEnabled(R.bool.isProfileNameSecondaryEnabled)) {
            mProfileItems.add(new NameSecondaryProfileItem());
        }
        // The registration-token row is keyed by enableRegToken rather than by a flag in the
        // isProfile... group.
        if (isProfileItemEnabled(R.bool.enableRegToken)) {
            mProfileItems.add(new RegTokenProfileItem());
        }
        if (isProfileItemEnabled(R.bool.isProfileLocalChapterEnabled)){
            mProfileItems.add(new LocalChapterProfileItem());
        }
    }
}
