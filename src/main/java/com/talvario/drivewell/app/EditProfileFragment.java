package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.model.util.EmailUtils;
import com.talvario.drivewell.model.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Edits the user's profile: one field for each item that addProfileItems adds (an app module
 * chooses them), filled from the stored profile; save checks the fields and sends the changed
 * profile to the server, and the screen closes once the server took it (or it waits for the
 * network); the server's refusal shows and the screen stays.
 */
public class EditProfileFragment extends DwFragment {
    public static final String TAG = "EditProfileFragment";

    protected List<ProfileItem> mProfileItems = new ArrayList<>();
    Profile mProfile;
    final Object mSubscriber = new Object() {
        @Subscribe
        public void onProfileChanged(Profile profile) {
            if (profile.isSuccess || profile.isCached()) {
                showProfile(profile);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_edit_profile;
        mTitleResId = R.string.menu_edit_profile;
        mAnalyticsTitle = getString(R.string.menu_edit_profile);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mProfileItems.clear();
        addProfileItems();
        LinearLayout container = (LinearLayout) mFragmentView.findViewById(R.id.edit_profile_items);
        for (ProfileItem item : mProfileItems) {
            container.addView(item.createView(container));
        }
        mFragmentView.findViewById(R.id.edit_profile_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(mSubscriber);
        mModel.getAccountManager().loadProfile(new Callback<Profile>() {
            @Override
            public void post(Profile profile) {
                if (profile != null && isAdded()) {
                    showProfile(profile);
                }
            }
        });
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(mSubscriber);
        super.onPause();
    }

    /**
     * The items this screen edits; the default edits the e-mail address and the username.
     */
    protected void addProfileItems() {
        mProfileItems.add(new EmailProfileItem());
        mProfileItems.add(new UsernameProfileItem());
    }

    protected boolean isProfileItemEnabled(int boolResId) {
        return getResources().getBoolean(boolResId);
    }

    void showProfile(Profile profile) {
        mProfile = profile;
        for (ProfileItem item : mProfileItems) {
            item.mField.setText(item.get(profile));
        }
    }

    void save() {
        for (ProfileItem item : mProfileItems) {
            if (item.mField.isEnabled() && !item.isValid(item.mField.getText().toString().trim())) {
                item.mField.setError(getString(R.string.edit_profile_invalid));
                item.mField.requestFocus();
                return;
            }
        }
        Profile profile = mProfile != null ? mProfile : new Profile();
        for (ProfileItem item : mProfileItems) {
            if (item.mField.isEnabled()) {
                String value = item.mField.getText().toString().trim();
                item.set(profile, value.isEmpty() ? null : value);
            }
        }
        CLog.v(TAG, "save " + profile);
        hideSoftKeyboard();
        mModel.getAccountManager().pushProfile(profile, new QueuedNetworkCallback<Profile>() {
            @Override
            public void post(Profile result) {
                if (!isAdded()) {
                    return;
                }
                if (result.isSuccess) {
                    mActivity.popBackStack(false);
                } else {
                    new ErrorCodeToErrorMessage<Profile>(TAG).showErrorInDialog(mActivity, result,
                            R.array.appserver_error_code_strings, R.string.ok, R.string.sorry, R.string.network_error_body);
                }
            }

            @Override
            public void enqueued() {
                // sent when the network returns
                mActivity.popBackStack(false);
            }
        });
    }

    /**
     * One field of the profile: its label, its value in a profile, and whether it can be changed.
     */
    public abstract class ProfileItem {
        final int mLabelResId;
        final boolean mEditable;
        EditText mField;

        ProfileItem(int labelResId, boolean editable) {
            mLabelResId = labelResId;
            mEditable = editable;
        }

        abstract String get(Profile profile);

        abstract void set(Profile profile, String value);

        /**
         * The trimmed text of the field, checked as the registration form checks it.
         */
        boolean isValid(String value) {
            return true;
        }

        View createView(ViewGroup parent) {
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.VERTICAL);
            TextView label = new TextView(parent.getContext());
            label.setText(mLabelResId);
            mField = new EditText(parent.getContext());
            mField.setEnabled(mEditable);
            row.addView(label);
            row.addView(mField);
            return row;
        }
    }

    public class EmailProfileItem extends ProfileItem {
        public EmailProfileItem() {
            super(R.string.profile_email, true);
        }

        String get(Profile p) {
            return p.email;
        }

        @Override
        boolean isValid(String value) {
            return EmailUtils.isValidEmail(value);
        }

        void set(Profile p, String value) {
            p.email = value;
        }
    }

    /**
     * Editable only where the app allows it; otherwise shown as it is.
     */
    public class GroupIdProfileItem extends ProfileItem {
        public GroupIdProfileItem() {
            super(R.string.profile_group_id, isProfileItemEnabled(R.bool.isProfileGroupIdEditableEnabled));
        }

        String get(Profile p) {
            return p.groupId;
        }

        void set(Profile p, String value) {
            p.groupId = value;
        }
    }

    public class UsernameProfileItem extends ProfileItem {
        public UsernameProfileItem() {
            super(R.string.profile_username, true);
        }

        String get(Profile p) {
            return p.username;
        }

        @Override
        boolean isValid(String value) {
            return value.length() >= getResources().getInteger(R.integer.usernameMinLength);
        }

        void set(Profile p, String value) {
            p.username = value;
        }
    }

    public class MobileProfileItem extends ProfileItem {
        public MobileProfileItem() {
            super(R.string.profile_mobile, true);
        }

        String get(Profile p) {
            return p.mobile;
        }

        @Override
        boolean isValid(String value) {
            return value.isEmpty() || value.length() >= getResources().getInteger(R.integer.mobileMinLength);
        }

        void set(Profile p, String value) {
            p.mobile = value;
        }
    }

    /**
     * The birthday as yyyy-MM-dd; a value in another form leaves the birthday as it was.
     */
    public class BirthdayProfileItem extends ProfileItem {
        final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        public BirthdayProfileItem() {
            super(R.string.profile_birthday, true);
            mFormat.setLenient(false);
        }

        String get(Profile p) {
            return p.birthDate != null ? mFormat.format(p.birthDate) : null;
        }

        void set(Profile p, String value) {
            try {
                ParsePosition pos = new ParsePosition(0);
                Date date = value != null ? mFormat.parse(value, pos) : null;
                if (value != null && (date == null || pos.getIndex() != value.length())) {
                    throw new ParseException(value, pos.getErrorIndex());
                }
                p.birthDate = date;
            } catch (ParseException e) {
                CLog.w(TAG, "birthday not a date: " + value);
            }
        }
    }

    public class IDProfileItem extends ProfileItem {
        public IDProfileItem() {
            super(R.string.profile_id, true);
        }

        String get(Profile p) {
            return p.opaqueUserId;
        }

        void set(Profile p, String value) {
            p.opaqueUserId = value;
        }
    }

    /**
     * Editable only where the app allows it; otherwise shown as it is.
     */
    public class PolicyNumberProfileItem extends ProfileItem {
        public PolicyNumberProfileItem() {
            super(R.string.profile_policy_number, isProfileItemEnabled(R.bool.isProfilePolicyNumberEditableEnabled));
        }

        String get(Profile p) {
            return p.policyNumber;
        }

        void set(Profile p, String value) {
            p.policyNumber = value;
        }
    }

    public class FirstNameProfileItem extends ProfileItem {
        public FirstNameProfileItem() {
            super(R.string.profile_first_name, true);
        }

        String get(Profile p) {
            return p.firstName;
        }

        void set(Profile p, String value) {
            p.firstName = value;
        }
    }

    /**
     * The profile keeps a last name as its second name.
     */
    public class LastNameProfileItem extends ProfileItem {
        public LastNameProfileItem() {
            super(R.string.profile_last_name, true);
        }

        String get(Profile p) {
            return p.nameSecondary;
        }

        void set(Profile p, String value) {
            p.nameSecondary = value;
        }
    }

    public class NamePrimaryProfileItem extends ProfileItem {
        public NamePrimaryProfileItem() {
            super(R.string.profile_name_primary, true);
        }

        String get(Profile p) {
            return p.namePrimary;
        }

        void set(Profile p, String value) {
            p.namePrimary = value;
        }
    }

    public class NameSecondaryProfileItem extends ProfileItem {
        public NameSecondaryProfileItem() {
            super(R.string.profile_name_secondary, true);
        }

        String get(Profile p) {
            return p.nameSecondary;
        }

        void set(Profile p, String value) {
            p.nameSecondary = value;
        }
    }

    public class RegTokenProfileItem extends ProfileItem {
        public RegTokenProfileItem() {
            super(R.string.profile_reg_token, true);
        }

        String get(Profile p) {
            return p.regToken;
        }

        void set(Profile p, String value) {
            p.regToken = value;
        }
    }

    /**
     * The local chapter is the profile's group, as on the registration form (LocalChapterField).
     */
    public class LocalChapterProfileItem extends ProfileItem {
        public LocalChapterProfileItem() {
            super(R.string.profile_local_chapter, true);
        }

        String get(Profile p) {
            return p.groupId;
        }

        void set(Profile p, String value) {
            p.groupId = value;
        }
    }
}
