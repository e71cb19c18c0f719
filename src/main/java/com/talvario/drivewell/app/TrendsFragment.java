package com.talvario.drivewell.app;

import android.os.Bundle;
import android.widget.ListView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.TrendsAdapter;
import com.talvario.drivewell.model.types.ScoreHistory;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.v2.GetScoreHistoryResponse;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

/**
 * The score history behind the trends card: one line per category that has scores, each with its
 * graph. It asks the app server again each time it resumes.
 */
public class TrendsFragment extends DwFragment {
    public static final String TAG = "TrendsFragment";

    private ListView mList;
    private Disposable mTrendsDisposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_trends;
        mTitleResId = R.string.menu_trends;
        mAnalyticsTitle = getString(R.string.menu_trends);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mList = (ListView) mFragmentView.findViewById(R.id.trends_list);
    }

    @Override
    public void onResume() {
        super.onResume();
        PassThroughManager.get().requestAppServerData(PassThroughManager.EndpointSpec.TRENDS, new Observer<GetScoreHistoryResponse>() {
            @Override
            public void onSubscribe(Disposable d) {
                mTrendsDisposable = d;
            }

            @Override
            public void onNext(GetScoreHistoryResponse response) {
                onScoreHistoryResponse(response);
            }

            @Override
            public void onError(Throwable e) {
                CLog.e(TAG, "Trends request failed", e);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    @Override
    public void onPause() {
        if (mTrendsDisposable != null) {
            mTrendsDisposable.dispose();
            mTrendsDisposable = null;
        }
        super.onPause();
    }

    void onScoreHistoryResponse(GetScoreHistoryResponse response) {
        ArrayList<ScoreHistory> histories = new ArrayList<>();
        for (ScoreHistory history : response.scores) {
            if (history.data != null && !history.data.isEmpty()) {
                histories.add(history);
            }
        }
        mList.setAdapter(new TrendsAdapter(mActivity, R.layout.trends_item, histories, false));
    }
}
