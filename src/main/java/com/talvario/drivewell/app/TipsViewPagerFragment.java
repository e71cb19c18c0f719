/*
 * Driving tips screen: a ViewPager with a circle page indicator, filled by
 * TipsViewPagerFragmentAdapter. Before any data arrives, the pager holds a single "no tips"
 * placeholder item. onResume asks the score manager to load tips and then pull them from the
 * network, and results arrive as DrivingTips through the Otto @Subscribe method onTipsChanged.
 * That method ignores uncached network failures, uses the placeholder again when the list is
 * empty, and hands the rest to the adapter, then binds the indicator again. Each page change is
 * reported to analytics with the page title and position.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.TipsViewPagerFragmentAdapter;
import com.talvario.drivewell.indicator.CirclePageIndicator;
import com.talvario.drivewell.indicator.PageIndicator;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.DrivingTip;
import com.talvario.drivewell.model.types.DrivingTips;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A simple {@link DwFragment} subclass.
 * Use the {@link TipsViewPagerFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TipsViewPagerFragment extends DwFragment {

    public static String TAG = "TipsViewPagerFragment";
    TipsViewPagerFragmentAdapter mAdapter;
    ViewPager mPager;
    PageIndicator mIndicator;
    /**
     * Assigned from the activity in onActivityCreated; onResume and onTipsChanged read it, so it
     * has to be set before them.
     */
    protected Model mModel;


    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment TipsViewPagerFragment.
     */
    public static TipsViewPagerFragment newInstance() {
        TipsViewPagerFragment fragment = new TipsViewPagerFragment();
        CLog.v(TAG, "TipsViewPagerFragment newInstance");
        return fragment;
    }

    public TipsViewPagerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.simple_circles;
        mTitleResId = R.string.menu_driving_tips;
        mAnalyticsTitle = getString(R.string.analytics_tips);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mModel = mActivity.getModel();
        // The placeholder tip has id "0" and the no-tips body text; the pager and indicator must
        // have at least one page before real tips arrive.
        DrivingTip noTipItem = new DrivingTip(getString(R.string.body_no_tips), "0");
        mAdapter = new TipsViewPagerFragmentAdapter(mActivity.getSupportFragmentManager(), new DrivingTips(Arrays.asList(noTipItem)));

        // init the viewpager
        mPager = (ViewPager) mActivity.findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        // Bind the indicator to the adapter
        final CirclePageIndicator indicator = (CirclePageIndicator) mActivity.findViewById(R.id.indicator);
        mIndicator = indicator;
        indicator.setViewPager(mPager);
        // The listener is set on the indicator, not the pager, which reports page changes to this
        // listener.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float v, int i2) {
            }

            @Override
            public void onPageSelected(int position) {
                // The analytics action joins the tipview prefix and the page's title, and sends
                // the page position as the value.
                buttonPressAnalytics(getString(R.string.analytics_action_tips_tipview) + mAdapter.getPageTitle(position), position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        indicator.setSnap(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // sign up for tips now
        mModel.getScoreManager().loadDrivingTips();
        mModel.getScoreManager().pullDrivingTips(Delay.OK, null);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // Tips screen subscriber
    @Subscribe
    public void onTipsChanged(DrivingTips newTips) {
        CLog.d(TAG, "onTipsChanged " + newTips);
        // A result that is neither cached nor successful is counted as -1 in analytics and leaves
        // the current pages in place.
        if (!newTips.isCached() && !newTips.isSuccess) {
            // if net request fails, not much to do
            CLog.v(TAG, "onTipsChanged: ignoring network failure");
            logResultAnalytics(getString(R.string.analytics_response_tips_tipsreceived), -1);
            return;
        }
        logResultAnalytics(getString(R.string.analytics_response_tips_tipsreceived), newTips.size());
        // if no tips to begin with, add a no tips alert for blank canvas
        if (newTips == null || newTips.tips == null || newTips.tips.size() == 0) {
            List<DrivingTip> nOlist = new ArrayList<>();
            DrivingTip noTip = new DrivingTip(getString(R.string.body_no_tips), "0");
            nOlist.add(noTip);
            newTips = new DrivingTips(nOlist);
        }
        // This loop only logs each tip's type and does not change the list.
        for (DrivingTip tip : newTips.tips) {
            DrivingTip.DrivingTipType type = tip.getTipType();
            CLog.d(TAG, "type=" + type);
        }
        mAdapter.UpdateTips(newTips);
        // Bind the indicator to the adapter
        final CirclePageIndicator indicator = (CirclePageIndicator) mActivity.findViewById(R.id.indicator);
        mIndicator = indicator;
        // Binding again after UpdateTips lets the indicator pick up the new page count.
        indicator.setViewPager(mPager);
        indicator.setSnap(true);
    }

}
