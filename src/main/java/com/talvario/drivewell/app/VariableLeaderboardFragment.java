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
import com.squareup.otto.Subscribe;

/**
 * The leaderboard tab: one entry for each category the server's leaderboard holds.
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
