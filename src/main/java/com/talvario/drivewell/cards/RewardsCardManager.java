/*
 * Shows the user's driving score as one horizontal bar against reward thresholds, with a line of
 * text naming the reward earned and the next payout date. createView wires the views and reads the
 * axis minimum and label count from integer resources. It disables the card when RewardsHelper has
 * no settings. On resume it pulls the user summary, falling back to the stored summary when the
 * request is skipped. Either way the score goes to onNext, which rebuilds the chart data, the axes
 * and one limit line per reward level. getNextRewardDate finds the next interval boundary, counted
 * from the program start, after the current time.
 */
package com.talvario.drivewell.cards;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.RewardsHelper;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.model.types.UserSummary;
import com.talvario.drivewell.model.types.UserSummaryResponse;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.RewardSettings;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RewardsCardManager extends DashboardCardManager {
    private static final String TAG = "ActiveRewardsCardManager";
    private HorizontalBarChart mChart;
    private TextView mBody;
    /**
     * Read from resources in createView. It serves as the bar floor, the minimum of both axes, the
     * base limit line and the formatter cutoff.
     */
    private int yAxisMin;
    private int yAxisLabelCount;

    public RewardsCardManager() {
        super(R.layout.rewards_card);
    }

    @Override
    public View createView() {
        super.createView();
        View view = getCardView();
        TextView titleView = (TextView) view.findViewById(R.id.card_title);
        mBody = (TextView) view.findViewById(R.id.body);

        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().showFragment("RewardsFragment");
            }
        });

        mChart = (HorizontalBarChart) view.findViewById(R.id.chart);
        yAxisMin = getActivity().getResources().getInteger(R.integer.rewardsYaxisMin);
        yAxisLabelCount = getActivity().getResources().getInteger(R.integer.rewardsYaxisLabelCount);

        // settings() is read only after init. A null result disables the card.
        RewardsHelper.init(getActivity().getModel());
        if (RewardsHelper.settings() == null) {
            setEnable(false);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showFragment("RewardsFragment");
            }
        });
        return view;
    }

    @Override
    public void onDashboardResumed() {
        super.onDashboardResumed();

        // Passes Delay.OK. The deauthorized and enqueued callbacks leave the chart untouched, and
        // skipped redraws only if a stored summary exists.
        mModel.getAccountManager().pullUserSummary(Delay.OK, new QueuedNetworkCallback<UserSummaryResponse>() {
            @Override
            public void skipped() {
                UserSummary userSummary = mModel.getAccountManager().getUserSummary();
                if (userSummary != null) {
                    onNext(userSummary.score);
                }
            }

            @Override
            public void deauthorized(UserSummaryResponse result) {
            }

            @Override
            public void post(UserSummaryResponse result) {
                onNext(result.score);
            }

            @Override
            public void enqueued() {
            }
        });
    }

    /**
     * Needs createView to have run, for mChart, mBody and yAxisMin, and needs RewardsHelper
     * settings to be present, since the level loop and getNextRewardDate read them.
     */
    void onNext(float score) {
        CLog.v(TAG, "score=" + score);

        ArrayList<BarEntry> entries = new ArrayList<>();
        // A score at or below the axis minimum is drawn at the minimum. For example, with yAxisMin
        // 50, a score of 30 gives a bar of 50.
        entries.add(new BarEntry(0, score > yAxisMin ? score : yAxisMin));
        BarDataSet ds = new BarDataSet(entries, null);
        ds.setColor(ContextCompat.getColor(mActivity, R.color.rewards_card_bar_background));
        BarData data = new BarData(ds);
        data.setBarWidth(9.0f);
        mChart.setData(data);

        // UI stuff
        mChart.getLegend().setEnabled(false);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setDrawLabels(false);
        xAxis.setDrawGridLines(false);

        YAxis yLeftAxis = mChart.getAxisLeft();
        yLeftAxis.setDrawGridLines(false);
        // Both axes are fixed to yAxisMin..100, so the left scale and the hidden right scale
        // match.
        yLeftAxis.setAxisMinimum((float) yAxisMin);
        yLeftAxis.setAxisMaximum(100.0f);
        yLeftAxis.setLabelCount(yAxisLabelCount, false);
        yLeftAxis.setValueFormatter(new ScoreYAxisValueFormatter());

        YAxis yRightAxis = mChart.getAxisRight();
        yRightAxis.setDrawGridLines(false);
        yRightAxis.setAxisMinimum((float) yAxisMin);
        yRightAxis.setAxisMaximum(100.0f);
        yRightAxis.setDrawLabels(false);

        // Limit lines are cleared first because onNext runs on every resume; without this, the
        // reward lines would stack up duplicates.
        yLeftAxis.removeAllLimitLines();
        LimitLine scoreLimit = new LimitLine(yAxisMin, null);
        scoreLimit.setLineColor(Color.BLACK);
        scoreLimit.setLineWidth(0.5f);
        yLeftAxis.addLimitLine(scoreLimit);

        // 1000 starts above any threshold, so the first level lowers it. With no levels it stays
        // 1000, level stays null, and the no-reward message is shown.
        int minScore = 1000;
        String rewardMessage = null;
        RewardSettings.RewardLevels level = null;
        for (RewardSettings.RewardLevels lvl : RewardsHelper.settings().rewardLevels) {
            // The label is the units string followed by the amount to two decimals in US format.
            // For example, units "$" and amount 5 give "$5.00".
            String rewardName = String.format(Locale.US, "%s%.2f", RewardsHelper.settings().rewardUnits, lvl.rewardAmount);
            LimitLine rewardLimit = new LimitLine(lvl.scoreThreshold, rewardName);
            rewardLimit.setLineColor(ContextCompat.getColor(mActivity, R.color.dark_gray_3));
            rewardLimit.setLineWidth(2f);
            rewardLimit.setTextColor(ContextCompat.getColor(mActivity, R.color.dark_gray_3));
            rewardLimit.setTextSize(12f);
            yLeftAxis.addLimitLine(rewardLimit);
            if (lvl.scoreThreshold < minScore) {
                minScore = (int) lvl.scoreThreshold;
            }

            // Set a reward message based on scores and reward level
            if (score >= lvl.scoreThreshold && (level == null || lvl.scoreThreshold > level.scoreThreshold)) {
                level = lvl;
                rewardMessage = rewardName;
            }
        }

        mChart.setDescription(null);

        mChart.animateY(2500, Easing.EasingOption.Linear);
        mChart.invalidate();

        // create a reward message
        Date nextRewardDate = getNextRewardDate();
        // A score below minScore already leaves level null, so a reward is shown only when some
        // level is reached and a valid next date exists.
        if (score < minScore || level == null || nextRewardDate == null) {
            // no reward available message
            mBody.setText(R.string.rewards_card_no_reward);
        } else {
            // reward available message
            String nextRewardDateString = DateFormat.getDateInstance(DateFormat.SHORT,
                    Locale.getDefault()).format(nextRewardDate);
            // The string resource is formatted with the reward name and then the short local date,
            // and the result is rendered as HTML.
            mBody.setText(Html.fromHtml(String.format(Locale.getDefault(),
                    mActivity.getString(R.string.rewards_card_has_reward),
                    rewardMessage, nextRewardDateString)));
        }
    }

    /**
     * Values within one point of the minimum are labelled with the score caption instead of a
     * number. For example, with minimum 50, the value 50.5 shows the caption and 60 shows "60".
     */
    public class ScoreYAxisValueFormatter implements IAxisValueFormatter {
        /**
         * Called when a value from an axis is to be formatted
         * before being drawn.
         *
         * @param value the value to be formatted
         * @param axis  the axis the value belongs to
         */
        @Override
        public String getFormattedValue(float value, AxisBase axis) {

            if (value <= yAxisMin + 1) {
                return getActivity().getString(R.string.rewards_score);
            } else {
                return "" + (int) value;
            }
        }
    }

    private Date getNextRewardDate() {
        Date currentDate = new Date();
        Date programStartDateTime = RewardsHelper.settings().programStartDateTime;
        Date programEndDateTime = RewardsHelper.settings().programEndDateTime;
        int rewardIntervalInDays = RewardsHelper.settings().rewardIntervalDays;
        Date nextRewardDate;

        // Returns null, which gives the no-reward message, when the program has not started, has
        // already ended, or has an interval that is not positive. The interval check also keeps
        // the division below from dividing by zero.
        if (programStartDateTime.after(currentDate) ||
                programEndDateTime.before(currentDate) ||
                rewardIntervalInDays <= 0) {
            CLog.e(TAG, "Invalid reward parameters: " +
                    "programStartDateTime=" + programStartDateTime +
                    " programEndDateTime=" + programEndDateTime +
                    " rewardIntervalInDays=" + rewardIntervalInDays);
            return null;
        }
        long millisInDay = TimeUnit.DAYS.toMillis(1);
        // Multiplying by the long millisInDay widens the day count to long, so long intervals do
        // not overflow int.
        long rewardIntervalMillis = rewardIntervalInDays * millisInDay;

        long currentTime = currentDate.getTime();
        long programStartTime = programStartDateTime.getTime();
        long currentIntervalTime = currentTime - programStartTime;
        // Integer division counts the whole intervals already elapsed. With the start at day 0 and
        // an interval of 7, day 10 gives number 1 and a next reward at day 14. Exactly day 7 also
        // gives day 14, not day 7.
        long currentIntervalNumber = currentIntervalTime / rewardIntervalMillis;
        long nextRewardTime = programStartTime + rewardIntervalMillis * (currentIntervalNumber + 1);

        nextRewardDate = new Date(nextRewardTime);
        CLog.v(TAG, "programStartDateTime=" + programStartDateTime + " nextRewardDate=" + nextRewardDate);

        return nextRewardDate;
    }
}
