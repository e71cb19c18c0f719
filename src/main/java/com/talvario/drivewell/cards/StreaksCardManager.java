/*
 * Shows the user's speeding, distraction and braking streaks as a vertical list on the dashboard.
 * On resume it requests streaks from the app server. When isTwScoring is true it calls
 * onStreaksResponse with null instead, which hides the card. A response with streaks rebuilds the
 * list and replaces the previous divider. It then sets the overlay to open the streaks fragment
 * when any listed streak has a best run with trips, or to show a toast otherwise; both taps log
 * analytics. Missing or empty data hides the whole card.
 */
package com.talvario.drivewell.cards;

import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.StreaksRecyclerAdapter;
import com.talvario.drivewell.app.PassThroughManager;
import com.talvario.drivewell.model.types.Streak;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.v2.GetStreaksResponse;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class StreaksCardManager extends DashboardCardManager {
    public static String TAG = "StreaksCardManager";

    /**
     * Kept so the previous divider can be removed before a new one is added; otherwise each
     * response would add one more divider.
     */
    private DividerItemDecoration mDivider;

    public StreaksCardManager() {
        super(R.layout.streaks_layout);
    }

    @Override
    public void onDashboardResumed() {
        super.onDashboardResumed();
        if (!mModel.getAccountManager().isTwScoring()) {
            PassThroughManager.get().requestAppServerData(PassThroughManager.EndpointSpec.STREAKS, getStreaksResponseHandler());
        } else {
            onStreaksResponse(null);
        }
    }

    @Override
    public View createView() {
        super.createView();
        TextView titleText = (TextView) mCardView.findViewById(R.id.card_title);
        titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
        return mCardView;
    }

    public void onStreaksResponse(GetStreaksResponse streaksResponse) {
        // The isTwScoring check is repeated here, so a response that arrives for such an account
        // still hides the card.
        if (streaksResponse != null && !mModel.getAccountManager().isTwScoring() && streaksResponse.streaks != null && streaksResponse.streaks.size() > 0) {
            // The cast requires the response's list to be an ArrayList at runtime.
            final ArrayList<Streak> streaks = (ArrayList<Streak>) streaksResponse.streaks;

            View overlay = mCardView.findViewById(R.id.transparent_overlay);

            final ArrayList<Streak> presentStreaks = new ArrayList<>();
            boolean hasBest = false;
            // Only the three handled kinds are kept, and any other handle is dropped. hasBest
            // turns true once any kept streak has a best with tripCount above zero.
            for (Streak streak : streaks) {
                switch (streak.handle) {
                    case SPEEDING:
                    case DISTRACTION:
                    case BRAKING:
                        presentStreaks.add(streak);
                        if (streak.best != null && streak.best.tripCount > 0) {
                            hasBest = true;
                        }
                        break;
                    default:
                        break;
                }
            }

            RecyclerView streaksList = (RecyclerView) mCardView.findViewById(R.id.streaks_list);
            LinearLayoutManager manager = new LinearLayoutManager(mActivity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
            streaksList.setLayoutManager(manager);
            // Nested scrolling is turned off so the list does not scroll on its own inside the
            // dashboard.
            streaksList.setNestedScrollingEnabled(false);
            DividerItemDecoration divider = new DividerItemDecoration(streaksList.getContext(), manager.getOrientation());
            divider.setDrawable(ContextCompat.getDrawable(mActivity.getApplicationContext(), R.drawable.horizontal_divider));
            if (mDivider != null) {
                streaksList.removeItemDecoration(mDivider);
            }
            mDivider = divider;
            streaksList.addItemDecoration(divider);
            // The adapter receives only the filtered streaks and the current miles preference.
            StreaksRecyclerAdapter adapter = new StreaksRecyclerAdapter(presentStreaks, mActivity.getApplicationContext(), true, mActivity.isMilesPreferred());
            streaksList.setAdapter(adapter);

            if (!hasBest) {
                overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StreaksCardManager.this.mActivity.toast(StreaksCardManager.TAG, StreaksCardManager.this.mDashboard.getString(R.string.dash_no_streaks), Toast.LENGTH_LONG);
                        mDashboard.sendAnalytics(R.string.analytics_category_dashboard,
                                R.string.analytics_action_tap,"Streaks-Tile",0);
                    }
                });
            } else {
                overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StreaksCardManager.this.mActivity.showFragment("StreaksFragment");
                        mDashboard.sendAnalytics(R.string.analytics_category_dashboard,
                                R.string.analytics_action_tap,"Streaks-Tile",0);
                    }
                });
            }

        } else {
            CLog.v(StreaksCardManager.TAG, "No streaks");
            // Nothing in this class sets the card visible again once it is hidden here.
            mCardView.setVisibility(View.GONE);
        }
    }

    /**
     * Only onNext acts. Subscription, errors and completion are ignored, so a failed request
     * leaves the card as it was.
     */
    private Observer<GetStreaksResponse> getStreaksResponseHandler() {
        return new Observer<GetStreaksResponse>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(GetStreaksResponse value) {
                onStreaksResponse(value);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {
            }
        };
    }
}
