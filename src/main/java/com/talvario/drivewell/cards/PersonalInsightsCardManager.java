/*
 * Renders a personal-insights chart in a WebView on the dashboard. On resume it requests insights
 * data from the app server. When a response arrives, it is stored and chart HTML from marketing
 * material is loaded with JavaScript enabled. When the page finishes, displayChart runs and
 * window.innerWidth is polled every 100 ms, up to 10 times, until it is nonzero. It then writes
 * the events, drives, dictionaries and unit flag as JavaScript globals and calls displayChart
 * again. Tapping the overlay opens the full insights fragment.
 */
package com.talvario.drivewell.cards;

import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.PassThroughManager;
import com.talvario.drivewell.model.AppModel;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.types.v2.GetPersonalInsightsResponse;
import com.talvario.drivewell.widgets.DwWebViewClient;
import com.google.gson.Gson;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class PersonalInsightsCardManager extends DashboardCardManager {
    public static final String TAG = "PersonalInsightsCardManager";
    /**
     * Set by onPersonalInsightsResponse before the page is loaded, so it is already present when
     * actOnWidth reads it after the page finishes.
     */
    private GetPersonalInsightsResponse insightsData;
    private WebView webView;
    private View mOverlay;

    public PersonalInsightsCardManager() {
        super(R.layout.personal_insights_layout);
    }

    @Override
    public void onDashboardResumed() {
        super.onDashboardResumed();
        // The observer ignores errors and completion, so a failed request leaves the WebView as it
        // was.
        PassThroughManager.get().requestAppServerData(PassThroughManager.EndpointSpec.PERSONALINSIGHTS, getPersonalInsightsHandler());
    }

    @Override
    public View createView() {
        super.createView();

        webView = (WebView) mCardView.findViewById(R.id.chart_webview);
        mOverlay = mCardView.findViewById(R.id.transparent_overlay);

        TextView titleText = (TextView) mCardView.findViewById(R.id.card_title);
        titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);

        // When no marketing entry resolves, the title keeps the layout's own text.
        MarketingMaterial titleMaterial = mModel.getMarketing().resolve("PERSONAL_INSIGHTS_TITLE");
        if (titleMaterial != null) {
            titleText.setText(titleMaterial.text);
        }

        mOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PersonalInsightsCardManager.this.mActivity.showFragment("PersonalInsightsFragment");
            }
        });

        return mCardView;
    }

    /**
     * Uses webView, so createView must already have run. If no chart HTML resolves, the data is
     * stored but no page loads, and no chart script runs.
     */
    public void onPersonalInsightsResponse(GetPersonalInsightsResponse result) {
        insightsData = result;

        // Formats to the key PERSONAL_INSIGHTS_CHART_1_HTML.
        String uriString = String.format("PERSONAL_INSIGHTS_CHART_%d_HTML", 1);
        MarketingMaterial mat = mModel.getMarketing().resolve(uriString);

        if (mat != null) {
            // The client is set before loadData so that its onPageFinished starts the width
            // polling for this page.
            webView.setWebViewClient(new PersonalInsightsWebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadData(mat.text, "text/html; charset=UTF-8", null);
        }
    }

    private Observer<GetPersonalInsightsResponse> getPersonalInsightsHandler() {
        return new Observer<GetPersonalInsightsResponse>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(GetPersonalInsightsResponse value) {
                onPersonalInsightsResponse(value);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
    }

    /**
     * Reads the page width to find out whether the page has rendered yet; gives up after 10 tries.
     */
    public void checkWebViewWidth(final int load_iters) {
        // Tries with load_iters 0 through 9 evaluate the script; at 10 nothing runs and polling
        // stops quietly. evaluateJavascript hands back the width as a string, which is parsed to
        // an int.
        if (load_iters < 10) {
            webView.evaluateJavascript("(function() { return window.innerWidth; })();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    actOnWidth(Integer.parseInt(s), load_iters);
                }
            });
        }
    }

    /**
     * Polls again while the page width is 0, otherwise passes the data to the chart script.
     */
    public void actOnWidth(int width, final int load_iters) {
        // Each zero-width poll waits 100 ms, so the page gets about one second, across 10 tries,
        // to get a width.
        if (width == 0) {
            //if width == 0 then the window isn't fully built, so poll again in another 100 ms
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    checkWebViewWidth(load_iters + 1);
                }
            }, 100);
        } else {
            //the global js variables read by displayChart need to be written now.
            Gson gson = AppModel.getStandardGson();
            // Builds text such as "events = [...], drives = [...];" with the app's standard Gson,
            // so the page receives both lists as JavaScript literals.
            String execString = String.format("events = %s, drives = %s;", gson.toJson(insightsData.events), gson.toJson(insightsData.drives));

            // The dictionaries are inserted as raw script text, so each marketing entry must
            // already be a valid JavaScript expression.
            MarketingMaterial eventDictionary = mModel.getMarketing().resolve("PERSONAL_INSIGHTS_EVENTS_DICT_STRING");
            MarketingMaterial localizedStringsDictinoary = mModel.getMarketing().resolve("PERSONAL_INSIGHTS_TEXT_DICT_STRING");

            if (eventDictionary != null) {
                execString += String.format("event_type_strings = %s; ", eventDictionary.text);
            }
            if (localizedStringsDictinoary != null) {
                execString += String.format("localized_strings = %s; ", localizedStringsDictinoary.text);
            }
            if (mActivity.isMilesPreferred()) {
                execString += String.format("use_miles = true; ");
            } else {
                execString += String.format("use_miles = false; ");
            }

            // displayChart comes last in the same script string, after every global it reads has
            // been assigned.
            execString += "displayChart();";
            webView.evaluateJavascript(execString, null);
        }
    }

    /**
     * An inner class so it can reach the enclosing manager's mActivity and its polling method.
     */
    class PersonalInsightsWebViewClient extends DwWebViewClient {

        public PersonalInsightsWebViewClient() {
            super(PersonalInsightsCardManager.this.mActivity);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Calls displayChart once straight away; actOnWidth later calls it again with the data
            // globals set.
            view.evaluateJavascript("displayChart();", null);
            checkWebViewWidth(0);
        }
    }
}
