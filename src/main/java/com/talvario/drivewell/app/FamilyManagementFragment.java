package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.types.groups.MemberProfile;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's family group: its members with their scores; its administrator invites a member by
 * e-mail; any member leaves it.
 */
public class FamilyManagementFragment extends DwRxFragment {
    public static final String TAG = "FamilyManagementFragment";

    private ArrayAdapter<String> mMembers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_family_management;
        mTitleResId = R.string.family_management_title;
        mAnalyticsTitle = TAG;
    }

    @Override
    protected void configureUI() {
        mMembers = new ArrayAdapter<>(mActivity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) mFragmentView.findViewById(R.id.family_member_list)).setAdapter(mMembers);
        final View inviteLayout = mFragmentView.findViewById(R.id.family_invite_layout);
        final EditText email = (EditText) mFragmentView.findViewById(R.id.family_invite_email);
        mFragmentView.findViewById(R.id.but_invite_member).setOnClickListener(view -> {
            final String address = email.getText().toString().trim();
            hideSoftKeyboard();
            backgroundResult(() -> {
                GroupManager.get().inviteToFamily(address);
                return address;
            }, invited -> {
                email.setText("");
                shortToast(TAG, getString(R.string.family_invite_sent, invited));
            }, this::groupErrorAcknowledgeDialog);
        });
        mFragmentView.findViewById(R.id.but_leave_family).setOnClickListener(view -> leave());

        synchFamily(groupManager -> {
            inviteLayout.setVisibility(groupManager.isAdministratorP() ? View.VISIBLE : View.GONE);
            final List<MemberProfile> members = groupManager.getSortedFamilyMemberList();
            backgroundResult(() -> {
                List<String> rows = new ArrayList<>();
                for (MemberProfile member : members) {
                    Float score = groupManager.getOverallScore(member);
                    rows.add(getString(R.string.family_member_score, member.username, score == null ? 0f : score));
                }
                return rows;
            }, rows -> {
                mMembers.clear();
                mMembers.addAll(rows);
            }, this::groupErrorAcknowledgeDialog);
        }, this::groupErrorAcknowledgeDialog);
    }

    private void leave() {
        GroupManager.get().leaveCurrentGroup(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {
                mDisposableSet.add(d);
            }

            @Override
            public void onNext(Boolean left) {
                GroupManager.get().notifyGroupStatusChanged();
                mActivity.popBackStack(false);
            }

            @Override
            public void onError(Throwable e) {
                groupErrorAcknowledgeDialog(e);
            }

            @Override
            public void onComplete() {
            }
        });
    }
}
