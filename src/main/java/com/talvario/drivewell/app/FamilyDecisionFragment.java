package com.talvario.drivewell.app;

import android.os.Bundle;
import android.widget.EditText;

import com.talvario.drivewell.R;
import com.talvario.drivewell.groups.GroupManager;

/**
 * The family card's "more" for a user who has no family: names a new family group and creates it,
 * with the user as its administrator, then opens the family's screen to invite its members.
 */
public class FamilyDecisionFragment extends DwRxFragment {
    public static final String TAG = "FamilyDecisionFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_family_decision;
        mTitleResId = R.string.family_decision_title;
        mAnalyticsTitle = TAG;
    }

    @Override
    protected void configureUI() {
        final EditText name = (EditText) mFragmentView.findViewById(R.id.family_name);
        mFragmentView.findViewById(R.id.but_create_family).setOnClickListener(view -> {
            final String familyName = name.getText().toString().trim();
            if (familyName.isEmpty()) {
                name.setError(getString(R.string.family_name_required));
                return;
            }
            hideSoftKeyboard();
            backgroundResult(() -> GroupManager.get().createFamilyGroup(familyName), group -> {
                GroupManager.get().setShouldShowFamilyCard(true);
                GroupManager.get().notifyGroupStatusChanged();
                mActivity.popBackStack(false);
                mActivity.showFragment(FamilyManagementFragment.TAG);
            }, this::groupErrorAcknowledgeDialog);
        });
    }
}
