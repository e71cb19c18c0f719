package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.talvario.drivewell.R;
import com.talvario.drivewell.cards.AchievementsCardManager;
import com.talvario.drivewell.cards.DashboardCardManager;
import com.talvario.drivewell.cards.FamilySharingCardManager;
import com.talvario.drivewell.cards.LatestTripCardManager;
import com.talvario.drivewell.cards.LeaderboardCardManager;
import com.talvario.drivewell.cards.PersonalInsightsCardManager;
import com.talvario.drivewell.cards.RewardsCardManager;
import com.talvario.drivewell.cards.StreaksCardManager;
import com.talvario.drivewell.cards.TrendsCardManager;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.widgets.BatteryWarningTextView;
import com.talvario.drivewell.widgets.BluetoothWarningTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The first tab: the battery and Bluetooth warnings above the cards, which fill themselves while
 * the dashboard is resumed.
 */
public class DashboardFragment extends DwFragment {
    public static final String TAG = "DashboardFragment";

    private final List<DashboardCardManager> mCards = new ArrayList<>();
    private final List<DashboardCardManager> mResumedCards = new ArrayList<>();
    private BatteryWarningTextView mBatteryWarning;
    private BluetoothWarningTextView mBluetoothWarning;
    private Delay mDelay = Delay.OK;

    public DashboardFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_dashboard;
        mTitleResId = R.string.app_name;
        mAnalyticsTitle = getString(R.string.analytics_category_dashboard);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mBatteryWarning = (BatteryWarningTextView) mFragmentView.findViewById(R.id.dash_battery_warning);
        mBluetoothWarning = (BluetoothWarningTextView) mFragmentView.findViewById(R.id.dash_bluetooth_warning);

        ViewGroup cardsLayout = (ViewGroup) mFragmentView.findViewById(R.id.dashboard_cards);
        mCards.clear();
        mCards.add(new LatestTripCardManager());
        mCards.add(new LeaderboardCardManager());
        mCards.add(new PersonalInsightsCardManager());
        mCards.add(new AchievementsCardManager());
        mCards.add(new RewardsCardManager());
        mCards.add(new StreaksCardManager());
        mCards.add(new FamilySharingCardManager());
        mCards.add(new TrendsCardManager());
        for (DashboardCardManager card : mCards) {
            cardsLayout.addView(card.onActivityCreated(this, cardsLayout));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // a disabled card asks for nothing
        for (DashboardCardManager card : mCards) {
            if (card.isPresent()) {
                card.onDashboardResumed();
                mResumedCards.add(card);
            }
        }
        // the warning shows again only while its condition holds
        mBatteryWarning.setVisibility(View.GONE);
        mBatteryWarning.refresh();
        mBluetoothWarning.refresh();
    }

    @Override
    public void onPause() {
        for (DashboardCardManager card : mResumedCards) {
            card.onDashboardPaused();
        }
        mResumedCards.clear();
        super.onPause();
    }

    public Delay getDelay() {
        return mDelay;
    }
}
