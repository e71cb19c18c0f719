/*
 * Runs the dashboard card for the most recent trip. createView bolds the title. On resume it asks
 * the trip manager to load the latest trip and to pull the trip list. Each summary posted on the
 * Otto bus then switches the card between the filled trip view and the empty placeholder. Tapping
 * a filled card logs an analytics tap and opens the trip detail screen with that summary.
 */
package com.talvario.drivewell.cards;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.TripDetailActivity;
import com.talvario.drivewell.model.types.ProcessedTripSummary;
import com.squareup.otto.Subscribe;

public class LatestTripCardManager extends DashboardCardManager {
    public static String TAG = "LatestTripCardManager";

    public LatestTripCardManager() {
        super(R.layout.last_trip_layout);
    }

    @Override
    public View createView() {
        super.createView();
        TextView titleText = (TextView) mCardView.findViewById(R.id.latest_trip_title);
        titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
        return mCardView;
    }

    @Override
    public void onDashboardResumed() {
        super.onDashboardResumed();
        mModel.getTripManager().loadMostRecentTrip();
        mModel.getTripManager().pullTripList(mDelay, null);
    }

    @Subscribe
    public void onMostRecentDriveChanged(final ProcessedTripSummary summary) {
        LinearLayout mTripContainer = (LinearLayout) mCardView.findViewById(R.id.trip_container);
        RelativeLayout mEmptyTripContainer = (RelativeLayout) mCardView.findViewById(R.id.empty_trip_container);

        if (summary != null && summary.driveId != null) {
            mTripContainer.setVisibility(View.VISIBLE);
            mEmptyTripContainer.setVisibility(View.GONE);
            LatestTripCardManager.this.mActivity.getTripAdapter().fillView(summary, mCardView, null, false, true);

            // A new listener is set on every filled update, so a tap always opens the summary
            // captured by the latest call, passed under the "processedTripSummary" extra.
            mCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDashboard.sendAnalytics(R.string.analytics_category_dashboard,
                            R.string.analytics_action_tap,"Latest-Trip-Tile",0);
                    mActivity.startActivity(new Intent(mActivity, TripDetailActivity.class).putExtra("processedTripSummary", summary));
                }
            });

        } else {
            mTripContainer.setVisibility(View.GONE);
            mEmptyTripContainer.setVisibility(View.VISIBLE);
        }
    }
}
