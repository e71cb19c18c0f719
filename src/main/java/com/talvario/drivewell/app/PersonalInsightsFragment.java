package com.talvario.drivewell.app;

import android.os.Bundle;
import android.webkit.WebView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.AppModel;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.types.v2.GetPersonalInsightsResponse;
import com.talvario.drivewell.widgets.DwWebViewClient;
import com.google.gson.Gson;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * The personal insights chart that the dashboard's card shows, on a screen of its own: the same
 * chart page from the marketing texts, handed the same data once the page has loaded.
 */
public class PersonalInsightsFragment extends DwFragment {
    public static final String TAG = "PersonalInsightsFragment";

    private WebView mWebView;
    private Disposable mInsightsDisposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_personal_insights;
        mTitleResId = R.string.menu_personal_insights;
        mAnalyticsTitle = getString(R.string.menu_personal_insights);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mWebView = (WebView) mFragmentView.findViewById(R.id.chart_webview);
        // the chart page draws with displayChart()
        mWebView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        PassThroughManager.get().requestAppServerData(PassThroughManager.EndpointSpec.PERSONALINSIGHTS, new Observer<GetPersonalInsightsResponse>() {
            @Override
            public void onSubscribe(Disposable d) {
                mInsightsDisposable = d;
            }

            @Override
            public void onNext(GetPersonalInsightsResponse response) {
                onPersonalInsightsResponse(response);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    @Override
    public void onPause() {
        if (mInsightsDisposable != null) {
            mInsightsDisposable.dispose();
            mInsightsDisposable = null;
        }
        super.onPause();
    }

    void onPersonalInsightsResponse(GetPersonalInsightsResponse result) {
        MarketingMaterial chart = mModel.getMarketing().resolve("PERSONAL_INSIGHTS_CHART_1_HTML");
        if (chart == null) {
            return;
        }
        final String data = chartData(result);
        mWebView.setWebViewClient(new DwWebViewClient(mActivity) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.evaluateJavascript(data, null);
            }
        });
        mWebView.loadData(chart.text, "text/html; charset=UTF-8", null);
    }

    /**
     * The globals that the chart's displayChart() reads, as the card sets them, then the call.
     */
    private String chartData(GetPersonalInsightsResponse result) {
        Gson gson = AppModel.getStandardGson();
        StringBuilder js = new StringBuilder("events = ").append(gson.toJson(result.events))
                .append(", drives = ").append(gson.toJson(result.drives)).append("; ");
        MarketingMaterial events = mModel.getMarketing().resolve("PERSONAL_INSIGHTS_EVENTS_DICT_STRING");
        if (events != null) {
            js.append("event_type_strings = ").append(events.text).append("; ");
        }
        MarketingMaterial texts = mModel.getMarketing().resolve("PERSONAL_INSIGHTS_TEXT_DICT_STRING");
        if (texts != null) {
            js.append("localized_strings = ").append(texts.text).append("; ");
        }
        return js.append("use_miles = ").append(mActivity.isMilesPreferred()).append("; displayChart();").toString();
    }
}
