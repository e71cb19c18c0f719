/*
 * Dashboard card that shows badges in four slots and opens the profile screen when tapped. On each
 * dashboard resume it registers on the event bus through the base class and asks the score manager
 * to load and pull badges. The resulting BadgesResponse arrives in onBadgeResponse, which sorts a
 * copy of the badges, fills the four badge views and toggles the no-content view depending on
 * whether any badge has progress.
 */
package com.talvario.drivewell.cards;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.Badge;
import com.talvario.drivewell.model.types.BadgesResponse;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;

public class AchievementsCardManager extends DashboardCardManager {
    public static String TAG = "AchievementsCardManager";

    public AchievementsCardManager() {
        super(R.layout.achievements_layout);
    }

    @Override
    public void onDashboardResumed() {
        // The base call runs first so that mDelay is refreshed from the dashboard and this card is
        // on the bus before the badge requests start.
        super.onDashboardResumed();

        mModel.getScoreManager().loadBadges();
        mModel.getScoreManager().pullBadges(mDelay, null);
    }

    @Override
    public View createView() {
        super.createView();
        mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showFragment("ProfileFragment");
                mDashboard.sendAnalytics(R.string.analytics_category_dashboard, R.string.analytics_action_tap, "Achievements-Tile", 0);
            }
        });
        // Make achievements title text bold
        TextView associationViewTitle = (TextView) mCardView.findViewById(R.id.leaderboard_title);
        associationViewTitle.setTypeface(associationViewTitle.getTypeface(), Typeface.BOLD);
        return mCardView;
    }

    @Subscribe
    public void onBadgeResponse(BadgesResponse response) {
        // A failed response is still used when it is cached; only a failure with no cached data is
        // dropped.
        if (!response.isSuccess && !response.isCached()) {
            return;
        }

        ImageView badge1View = (ImageView)mCardView.findViewById(R.id.badge1);
        ImageView badge2View = (ImageView)mCardView.findViewById(R.id.badge2);
        ImageView badge3View = (ImageView)mCardView.findViewById(R.id.badge3);
        ImageView badge4View = (ImageView)mCardView.findViewById(R.id.badge4);

        // Work from our local copy of the badge data
        ArrayList<Badge> badges = new ArrayList<>(response.badges.size());
        for (Badge badge : response.badges) {
            badges.add(new Badge(badge));
        }

        // Natural Badge order is reversed, so the badge that sorts last lands in slot 0, the one
        // before it in slot 1, and so on.
        Collections.sort(badges);
        Collections.reverse(badges);
        mActivity.fillBadge(0, badges, badge1View);
        mActivity.fillBadge(1, badges, badge2View);
        mActivity.fillBadge(2, badges, badge3View);
        mActivity.fillBadge(3, badges, badge4View);

        // Check if no badges in response or no badges with progress > 0
        boolean hasProgress = false;
        // The no-content view shows when the list is empty or every badge has progress 0, and
        // hides as soon as one badge has progress above 0.
        if (badges != null && badges.size() > 0) {
            for (Badge badge : badges) {
                if (badge.progress > 0) {
                    hasProgress = true;
                    break;
                }
            }
        }
        mActivity.findViewById(R.id.badgesNoContent).setVisibility(hasProgress ? View.GONE : View.VISIBLE);
    }
}
