/*
 * Drives the dashboard's trends card. Each time the dashboard resumes, it asks PassThroughManager
 * for TRENDS data, using an observer whose onNext hands the response to onScoreHistoryResponse.
 * That method either picks the overall score series and shows it in the list through a
 * TrendsAdapter, or switches to the blank graph. The transparent overlay is the tap target, and
 * its click listener is replaced on every response: a tap opens the trends screen only when data
 * was shown, and shows a toast otherwise. createView must have run before a response arrives,
 * because the handlers use the views it looks up.
 */
package com.talvario.drivewell.cards;

import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.TrendsAdapter;
import com.talvario.drivewell.app.PassThroughManager;
import com.talvario.drivewell.model.types.ScoreHistory;
import com.talvario.drivewell.types.v2.GetScoreHistoryResponse;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class TrendsCardManager extends DashboardCardManager {
    public static final String TAG = "TrendsCardManager";
    ListView mOverallList;
    View mOverlay;

    LinearLayout mBlankGraph;

    public TrendsCardManager() {
        super(R.layout.trends_layout);
    }

    @Override
    public void onDashboardResumed(){
        super.onDashboardResumed();
        // A fresh request is sent on every resume, so the card is rebuilt from the latest response
        // each time the dashboard returns.
        PassThroughManager.get().requestAppServerData(PassThroughManager.EndpointSpec.TRENDS, getTrendsResponseHandler());
    }

    @Override
    public View createView() {
        super.createView();

        // These lookups fill the fields that isBlank, onScoreHistoryResponse and showEmptyGraph
        // read; calling those earlier would dereference null fields.
        mOverallList = (ListView)mCardView.findViewById(R.id.overall_trend);
        mOverlay = mCardView.findViewById(R.id.transparent_overlay);
        mBlankGraph = (LinearLayout)mCardView.findViewById(R.id.blank_graph);

        TextView cardTitle = (TextView)mCardView.findViewById(R.id.card_title);

        cardTitle.setTypeface(cardTitle.getTypeface(), Typeface.BOLD);

        return mCardView;
    }

    /**
     * True while the blank graph is showing, which is after an empty or unusable response; before
     * any response it reflects the layout's initial visibility.
     */
    public boolean isBlank(){
        return mBlankGraph.getVisibility()==View.VISIBLE;
    }

    public void onScoreHistoryResponse(GetScoreHistoryResponse response) {
        ArrayList<ScoreHistory> scores = response.scores;

        if (!scores.isEmpty()) {
            ArrayList<ScoreHistory> overallTrend = new ArrayList<ScoreHistory>();

            // Keeps only the first OVERALL series with at least two points. The size()>1 test
            // already covers the non-null and non-empty tests, and a one-point series is skipped
            // so a later OVERALL entry can still be picked.
            for (ScoreHistory score : scores) {
                if (score.handle == ScoreHistory.Handle.OVERALL) {
                    if (score.data!= null && !score.data.isEmpty() && score.data.size()>1) {
                        overallTrend.add(score);
                        break;
                    }
                }
            }

            Log.i(TAG, "onScoreHistoryResponse empty=" + overallTrend.isEmpty() + " size=" + overallTrend.size());
            if (!overallTrend.isEmpty()) {
                mOverallList.setVisibility(View.VISIBLE);
                mBlankGraph.setVisibility(View.GONE);

                TrendsAdapter trendsAdapter= new TrendsAdapter(mActivity.getApplicationContext(), R.layout.trends_item, overallTrend, true);

                mOverallList.setAdapter(trendsAdapter);

                mOverlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.showFragment("TrendsFragment");
                        mDashboard.sendAnalytics(R.string.analytics_category_dashboard, R.string.analytics_action_tap, "Trends-Tile", 0);
                    }
                });
            } else {
                // Reached when the response has entries but none is an OVERALL series of two or
                // more points.
                showEmptyGraph();
            }

        } else {
            Log.i(TAG,"onScoreHistoryResponse: " + "isEmpty");
            showEmptyGraph();
        }
    }

    private void showEmptyGraph() {
        mOverallList.setVisibility(View.GONE);
        mBlankGraph.setVisibility(View.VISIBLE);

        // Replaces any listener set for a shown trend, so a tap on an empty card only shows the
        // no-trends message.
        mOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.toast(TAG, mDashboard.getString(R.string.dash_no_trends), Toast.LENGTH_SHORT);
            }
        });
        return;
    }

    private Observer<GetScoreHistoryResponse> getTrendsResponseHandler() {
        return new Observer<GetScoreHistoryResponse>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(GetScoreHistoryResponse getScoreHistoryResponse) {
                onScoreHistoryResponse(getScoreHistoryResponse);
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
