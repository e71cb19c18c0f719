/*
 * Fragment that shows the user's driving streaks in a RecyclerView. onCreate sets the inherited
 * layout and title resource ids, and onActivityCreated looks up the list view. Each onResume asks
 * PassThroughManager for STREAKS data with a fresh Observer, and onPause disposes that
 * subscription. Each response replaces the list with a newly built adapter.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.StreaksRecyclerAdapter;
import com.talvario.drivewell.model.types.Streak;
import com.talvario.drivewell.types.v2.GetStreaksResponse;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class StreaksFragment extends com.talvario.drivewell.app.DwFragment {

    public static final String TAG = "StreaksFragment";
    private ArrayList<Streak> mStreaks;
    private RecyclerView mStreaksList;
    private StreaksRecyclerAdapter mAdapter;
    /**
     * Set in onSubscribe and cleared in onPause. It is non-null only while a request may still
     * call back.
     */
    private Disposable mStreaksDisposable;

    public static StreaksFragment newInstance() {
        return new StreaksFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_streaks;
        mTitleResId = R.string.menu_streaks;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mStreaks = new ArrayList<>();

        mStreaksList = mFragmentView.findViewById(R.id.streaks_list);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list view was found in onActivityCreated, which runs before onResume, so it is
        // already set when a response arrives.
        PassThroughManager.get().requestAppServerData(PassThroughManager.EndpointSpec.STREAKS, getStreaksResponseHandler());
    }

    @Override
    public void onPause() {
        // Disposing before super.onPause stops the observer from touching views after the fragment
        // leaves the foreground.
        if (mStreaksDisposable != null) {
            mStreaksDisposable.dispose();
            mStreaksDisposable = null;
        }
        super.onPause();
    }

    public void onStreaksResponse(GetStreaksResponse response) {
        // The cast requires the response list to actually be an ArrayList, otherwise it throws
        // ClassCastException.
        mStreaks = (ArrayList<Streak>) response.streaks;

        // A new adapter and layout manager are built on every response rather than updating the
        // old adapter. The user's miles-or-kilometres preference is passed through to the adapter.
        mAdapter = new StreaksRecyclerAdapter(mStreaks, mActivity.getApplicationContext(), false, mActivity.isMilesPreferred());

        LinearLayoutManager llm = new LinearLayoutManager(mActivity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);

        mStreaksList.setLayoutManager(llm);
        mStreaksList.setAdapter(mAdapter);
    }

    private Observer<GetStreaksResponse> getStreaksResponseHandler() {
        return new Observer<GetStreaksResponse>() {
            @Override
            public void onSubscribe(Disposable d) {
                mStreaksDisposable = d;
            }

            @Override
            public void onNext(GetStreaksResponse response) {
                StreaksFragment.this.onStreaksResponse(response);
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
