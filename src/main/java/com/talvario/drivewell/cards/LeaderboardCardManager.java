/*
 * Shows a horizontally scrolling strip of leaderboard categories on the dashboard. On resume it
 * asks the leaderboard manager to load a stored leaderboard and to pull a fresh one. Each
 * Leaderboard posted on the Otto bus rebuilds the list with a new adapter. A transparent overlay
 * takes taps on the card, opening the leaderboard fragment and logging an analytics tap.
 */
package com.talvario.drivewell.cards;

import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.LeaderboardRecyclerAdapter;
import com.talvario.drivewell.model.types.Leaderboard;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

public class LeaderboardCardManager extends DashboardCardManager {
    public static String TAG = "LeaderboardCardManager";

    public LeaderboardCardManager() {
        super(R.layout.leaderboards_layout);
    }

    @Override
    public void onDashboardResumed() {
        super.onDashboardResumed();
        mModel.getLeaderboardManager().loadLeaderboard();
        mModel.getLeaderboardManager().pullLeaderboard(mDelay, null);
    }

    @Override
    public View createView() {
        super.createView();
        // The click listener goes on the overlay rather than the card, so taps on the area it
        // covers open the leaderboard screen.
        View overlay = mCardView.findViewById(R.id.transparent_overlay);

        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showFragment("VariableLeaderboardFragment");
                mDashboard.sendAnalytics(R.string.analytics_category_dashboard,
                        R.string.analytics_action_tap,"Leaderboard-Tile",0);

            }
        });

        TextView titleText = (TextView) mCardView.findViewById(R.id.leaderboard_title);
        titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);

        return mCardView;

    }

    @Subscribe
    public void onLeaderboardLoaded(Leaderboard leaderboard) {
        // A leaderboard is used only when it is cached or successful and has categories. For
        // example, a failed, uncached result, or a result with null categories, is only logged and
        // the current list stays as it was.
        if (!(leaderboard.isCached() || leaderboard.isSuccess) || leaderboard.categories == null) {
            CLog.v(TAG, "onLeaderboardLoaded failure");
            return;
        }

        RecyclerView dashLeaderboardList = (RecyclerView) mCardView.findViewById(R.id.dash_leaderboard_list);
        // A new layout manager and adapter are set on each event, so a repeated event replaces the
        // list instead of adding to it.
        dashLeaderboardList.setLayoutManager(new LinearLayoutManager(mActivity.getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        LeaderboardRecyclerAdapter adapter = new LeaderboardRecyclerAdapter(leaderboard.categories, mActivity.getApplicationContext());
        dashLeaderboardList.setAdapter(adapter);
    }
}
