package com.talvario.drivewell.app;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.LeaderboardRecyclerAdapter;
import com.talvario.drivewell.model.types.CategoryRankings;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

/**
 * The friends' rankings: the user and their friends in each category of the friend leaderboard.
 */
public class LeaderboardFragment extends DwFragment {
    public static final String TAG = "LeaderboardFragment";

    private RecyclerView mList;
    private TextView mEmpty;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_leaderboard;
        mTitleResId = R.string.menu_friends_leaderboard;
        mAnalyticsTitle = getString(R.string.menu_friends_leaderboard);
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
        // the stored rankings first, then the server's
        mModel.getLeaderboardManager().loadCategoryRankings();
        mModel.getLeaderboardManager().pullCategoryRankings(Delay.OK, null);
    }

    @Subscribe
    public void onCategoryRankingsLoaded(CategoryRankings rankings) {
        if (!(rankings.isCached() || rankings.isSuccess) || rankings.categories == null) {
            CLog.v(TAG, "onCategoryRankingsLoaded failure");
            return;
        }
        mList.setAdapter(new LeaderboardRecyclerAdapter(rankings.categories, mActivity));
        mEmpty.setVisibility(rankings.categories.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
