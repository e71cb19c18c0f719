package com.talvario.drivewell.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CardScreensTest {
    final AppHarness h = new AppHarness();

    @Before
    public void setUp() throws Exception {
        AppServer.start();
    }

    @After
    public void tearDown() {
        h.close();
        AppServer.stop();
    }

    /** The dashboard card that holds the view with this id. */
    View card(int id) {
        return (View) h.activity.findViewById(R.id.dashboard_cards).findViewById(id).getParent().getParent();
    }

    void backToTheTabs() throws Exception {
        h.activity.onBackPressed();
        AppHarness.await("the tabs", () -> h.shown() instanceof TabFragment);
    }

    @Test
    public void eachCardOpensItsScreenWithTheTripsValuesAndARewardAboveTheBalanceIsRefused() throws Exception {
        h.start();
        String email = "cards.driver@example.com";
        h.registerNewUser(email);
        AppHarness.await("the rewards programme", () -> h.model().getMarketing().getTargetViewContent("REWARD_SETTINGS") != null);
        TestDwApplication.awaitCalls();
        // the account was made 8 days ago, so its first 7-day rewards interval has ended
        AppServer.backdate(email, 8);
        long day = 86400000L;
        long noon = (System.currentTimeMillis() / day - 3) * day + 12 * 3600000L;
        AppServer.addTrip(email, noon, noon + 1800000, 20, 1);
        AppServer.addTrip(email, noon + day, noon + day + 1800000, 15);
        // the user comes back to the app
        h.close();
        DwApp app = h.start();
        AppHarness.await("the tabs", () -> h.shown() instanceof TabFragment);

        // trends: each day's score, 95 then 100
        AppHarness.await("the overall trend", () -> card(R.id.overall_trend).findViewById(R.id.overall_trend).getVisibility() == View.VISIBLE);
        card(R.id.overall_trend).findViewById(R.id.transparent_overlay).performClick();
        AppHarness.await("the trends", () -> h.shown() instanceof TrendsFragment);
        ListView trends = (ListView) h.shown().getView().findViewById(R.id.trends_list);
        AppHarness.await("the score history", () -> trends.getAdapter() != null);
        View overall = trends.getAdapter().getView(0, null, trends);
        assertEquals("100", ((TextView) overall.findViewById(R.id.trend_score)).getText().toString());
        assertEquals("+5", ((TextView) overall.findViewById(R.id.trend_change)).getText().toString());
        backToTheTabs();

        // personal insights: the chart page gets both trips and the one hard brake
        card(R.id.chart_webview).findViewById(R.id.transparent_overlay).performClick();
        AppHarness.await("the personal insights", () -> h.shown() instanceof PersonalInsightsFragment);
        WebView chart = (WebView) h.shown().getView().findViewById(R.id.chart_webview);
        AppHarness.await("the chart page", () -> shadowOf(chart).getLastLoadData() != null);
        // the page has loaded
        shadowOf(chart).getWebViewClient().onPageFinished(chart, null);
        String data = shadowOf(chart).getLastEvaluatedJavascript();
        assertEquals(2, data.split("\"drive_id\"").length - 1);
        assertTrue(data, data.contains("{\"event_type\":1,\"count\":1}"));
        assertTrue(data.endsWith("displayChart();"));
        backToTheTabs();

        // rewards: an average of 97.5 earned $10; $5 of it is claimed, then $10 is refused
        View rewardsCard = card(R.id.chart);
        assertEquals(View.VISIBLE, rewardsCard.getVisibility());
        rewardsCard.performClick();
        AppHarness.await("the rewards", () -> h.shown() instanceof RewardsFragment);
        TextView balance = (TextView) h.shown().getView().findViewById(R.id.rewards_balance);
        ListView rewards = (ListView) h.shown().getView().findViewById(R.id.rewards_list);
        AppHarness.await("the balance", () -> app.getString(R.string.rewards_balance, "$10.00").equals(balance.getText().toString()));
        assertEquals(app.getString(R.string.rewards_claim, "$5.00"), rewards.getAdapter().getItem(0));
        shadowOf(rewards).performItemClick(0);
        AppHarness.await("the claim", () -> app.getString(R.string.rewards_balance, "$5.00").equals(balance.getText().toString()));
        shadowOf(rewards).performItemClick(1);
        AppHarness.await("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(refusal).getMessage().toString().contains("$5.00"));
        assertEquals(app.getString(R.string.rewards_balance, "$5.00"), balance.getText().toString());
    }

    @Test
    public void aScoreOnARewardThresholdShowsThatLevelsRewardOnTheCard() throws Exception {
        h.start();
        String email = "threshold.driver@example.com";
        h.registerNewUser(email);
        AppHarness.await("the rewards programme", () -> h.model().getMarketing().getTargetViewContent("REWARD_SETTINGS") != null);
        TestDwApplication.awaitCalls();
        long day = 86400000L;
        long noon = (System.currentTimeMillis() / day - 1) * day + 12 * 3600000L;
        // two hard brakes: a score of 90, the threshold of the $10 level
        AppServer.addTrip(email, noon, noon + 1800000, 20, 1, 1);
        h.close();
        h.start();
        AppHarness.await("the tabs", () -> h.shown() instanceof TabFragment);
        TextView body = (TextView) card(R.id.chart).findViewById(R.id.body);
        AppHarness.await("the $10 reward on the card", () -> body.getText().toString().contains("$10.00"));
    }
}
