package com.talvario.drivewell.app;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.LeaderboardRecyclerAdapter;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.Leaderboard;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.widgets.ContactDialog;
import com.squareup.otto.Subscribe;

/**
 * The leaderboard tab: one entry for each category the server's leaderboard holds, and the
 * invites to friends.
 */
public class VariableLeaderboardFragment extends DwFragment {
    public static final String TAG = "VariableLeaderboardFragment";

    private RecyclerView mList;
    private TextView mEmpty;

    public VariableLeaderboardFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_variable_leaderboard;
        mTitleResId = R.string.menu_leaderboard;
        mAnalyticsTitle = getString(R.string.menu_leaderboard);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mList = (RecyclerView) mFragmentView.findViewById(R.id.leaderboard_list);
        mList.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));
        mEmpty = (TextView) mFragmentView.findViewById(R.id.leaderboard_empty);
        mFragmentView.findViewById(R.id.invite_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteDialog(R.string.invite_email_title, R.string.invite_email_message, ContactDialog.DialogType.EmailDialog);
            }
        });
        View facebook = mFragmentView.findViewById(R.id.invite_facebook);
        facebook.setVisibility(mActivity.isFacebookInviteFriendsEnabled() ? View.VISIBLE : View.GONE);
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteDialog(R.string.invite_facebook_title, R.string.invite_facebook_message, ContactDialog.DialogType.FacebookDialog);
            }
        });
    }

    /**
     * The invite dialog: by e-mail, or with Facebook, which leads on to the friends' rankings.
     */
    private void showInviteDialog(int titleRes, int messageRes, ContactDialog.DialogType type) {
        ContactDialog.newInstance(this, getString(titleRes), getString(messageRes), type, mActivity)
                .show(mActivity.getSupportFragmentManager(), "ContactDialog");
    }

    @Override
    public void onResume() {
        super.onResume();
        // the stored leaderboard first, then the server's
        mModel.getLeaderboardManager().loadLeaderboard();
        mModel.getLeaderboardManager().pullLeaderboard(Delay.OK, null);
    }

    @Subscribe
    public void onLeaderboardLoaded(Leaderboard leaderboard) {
        if (!(leaderboard.isCached() || leaderboard.isSuccess) || leaderboard.categories == null) {
            CLog.v(TAG, "onLeaderboardLoaded failure");
            return;
        }
        mList.setAdapter(new LeaderboardRecyclerAdapter(leaderboard.categories, mActivity));
        mEmpty.setVisibility(leaderboard.categories.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
