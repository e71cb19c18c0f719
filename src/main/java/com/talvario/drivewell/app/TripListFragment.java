/*
 * Shows the user's trips in a list backed by the activity's trip adapter, with a spinner until the
 * first list arrives and an empty layout when there are none. Each resume asks the trip manager to
 * pull the list and labels and load the stored list; the result arrives as a TripList event in
 * onTripListChanged, which switches views, enables the bulk-edit menu item and picks at most one
 * hint. Tapping a trip opens its detail screen unless it is tag-only. Bulk edit runs as a support
 * action mode whose callbacks switch the adapter in and out of bulk edit; pausing or a
 * LeaveTripsEvent finishes it.
 */
package com.talvario.drivewell.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.TripAdapter;
import com.talvario.drivewell.api.TripState;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.ProcessedTripSummary;
import com.talvario.drivewell.model.types.TripList;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.Date;

public class TripListFragment extends DwFragment implements AdapterView.OnItemClickListener {
    public static String TAG = "TripListFragment";

    /**
     * The hint needs strictly more trips than this, so with 2 no hint appears and with 3 one can.
     */
    int USER_LABEL_HINT_MIN_TRIP_COUNT = 2;

    TripAdapter mAdapter;
    ProgressBar mLoadingView;
    ViewGroup mNoDataView;
    ListView mListView;
    MenuItem mBulkEditIcon;

    /**
     * Becomes true once a non-empty list has been shown; while false the menu item stays hidden
     * and onEditClick does nothing.
     */
    boolean mIsBulkEditButtonActive = false;
    /**
     * True from onCreateActionMode until onDestroyActionMode, which stops onEditClick from
     * starting a second action mode.
     */
    boolean mIsBulkEditActive = false;
    ActionMode mActionMode;
    TextView mHint;
    View mHintWebView;

    public static TripListFragment newInstance() {
        TripListFragment f = new TripListFragment();
        CLog.v(TAG, "TripListFragment newInstance");
        return f;
    }

    public TripListFragment() {
        mShowMenuEditTrips=true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_trip_list;
        mTitleResId = R.string.menu_trip_list;
        mShowMenuManualRecord = true;

        mAnalyticsTitle = getString(R.string.analytics_trip_list);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is taken from the activity rather than built here; the hint timestamps read
        // in onTripListChanged are stored on it.
        mAdapter = mActivity.getTripAdapter();

        mLoadingView = (ProgressBar) mFragmentView.findViewById(R.id.tripListLoading);
        mListView = (ListView) mFragmentView.findViewById(R.id.tripList);
        mNoDataView = (ViewGroup) mFragmentView.findViewById(R.id.tripListNoDrivesFoundLayout);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                final Picasso picasso = Picasso.with(mActivity);
                // Row image loads tagged by the adapter resume when the list is idle or dragged by
                // a finger and pause during a fling, so requests do not pile up while it scrolls
                // fast.
                if (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    picasso.resumeTag(TripAdapter.TAG);
                } else {
                    picasso.pauseTag((Object) TripAdapter.TAG);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        mHint = (TextView) mFragmentView.findViewById(R.id.tripListLabelHint);


    }

    @Override
    public void onResume() {
        super.onResume();
        // These calls return nothing used here; the views change only when the resulting TripList
        // event reaches onTripListChanged.
        mModel.getTripManager().pullTripList(Delay.OK, null);
        mModel.getTripManager().pullTripLabels(Delay.OK, null);
        mModel.getTripManager().loadTripList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_context_edit, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The item is kept so toggleListViewVisibility can show or hide it after the menu is
        // built, since the list may arrive later.
        mBulkEditIcon = menu.findItem(R.id.menu_bulk_edit);
        if (mBulkEditIcon != null && !mIsBulkEditButtonActive) {
            mBulkEditIcon.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_bulk_edit) {
            sendAnalytics(R.string.analytics_category_trips_home, R.string.analytics_action_tap, "Bulk-Label-Trip-Start", 0);
            onEditClick();
        }
        // Returns true for every item, including ones this fragment does not handle.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finishing the mode runs onDestroyActionMode, which clears the bulk-edit flag and resets
        // the adapter.
        if (mActionMode != null) mActionMode.finish();
    }

    @Subscribe
    public void onTripListChanged(TripList trips) {
        CLog.v(TAG, "onTripListChanged "+trips);
        // An empty list hides the hint and shows the no-data layout instead of the list.
        if (trips.trips.size() > 0) {
            toggleListViewVisibility(true);
            final Date recordingDialogLastShownTime = mAdapter.getShowedRecordingDialogTime();
            final Date labelDialogLastShownTime = mAdapter.getShowedLabelDialogTime();
            // A hint appears only with more than the minimum count of trips, the trip at the end
            // of the list COMPLETE, and at least one hint never shown. For example 3 trips with a
            // complete last trip and no recording time give the recording hint; once that time is
            // set, the label hint follows.
            if (trips.trips.size() > USER_LABEL_HINT_MIN_TRIP_COUNT && trips.trips.get(trips.trips.size() -1).tripState == TripState.COMPLETE && (recordingDialogLastShownTime == null || labelDialogLastShownTime == null)) {
                if (recordingDialogLastShownTime == null) {
                    mHint.setText(R.string.trip_recording_hint);
                    mHint.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sendAnalytics(R.string.analytics_category_trips_home, R.string.analytics_action_tap, "Trip-Record-Popup", 0);
                            // The timestamp was read when the list arrived, so it is recorded on
                            // click only if it was unset at that moment.
                            if (recordingDialogLastShownTime == null) {
                                mAdapter.setShowedRecordingDialogTime();
                            }
                            mHint.setVisibility(View.GONE);
                            // The body template is filled with the app name twice and the
                            // configured minimum battery level for starting a trip.
                            mActivity.showDialog(getString(R.string.trip_recording_hint_title), String.format(getString(R.string.trip_recording_hint_body),
                                            getString(R.string.app_name),
                                            getString(R.string.app_name),
                                            mModel.getConfiguration().getMinBatteryLevelToStartTrip()),
                                    true, false);
                        }
                    });
                } else if (labelDialogLastShownTime == null) {
                    mHint.setText(R.string.trip_label_hint);
                    mHint.setOnClickListener(null);
                    // Without the tutorial text, the label hint is still made visible, but it
                    // has no click listener.
                    if (mModel.getMarketing().resolve("TRIP_LABELING_TUTORIAL_DESCRIPTION") != null ) {
                        mHintWebView = mActivity.getWebView(mModel.getMarketing().resolve("TRIP_LABELING_TUTORIAL_DESCRIPTION").text);
                        mHint.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (labelDialogLastShownTime == null) {
                                    mAdapter.setShowedLabelDialogTime();
                                }
                                mHint.setVisibility(View.GONE);
                                mActivity.showWebView(mHintWebView);
                            }
                        });
                    }
                }
                // Reached from both hint branches, so the hint is visible even when the label
                // branch set no click listener.
                mHint.setVisibility(View.VISIBLE);
            } else {
                mHint.setVisibility(View.GONE);
            }
        } else {
            mHint.setVisibility(View.GONE);
            toggleListViewVisibility(false);
        }
    }

    /**
     * Either way the loading spinner is hidden, so the first list event, empty or not, ends the
     * loading state.
     */
    void toggleListViewVisibility(boolean isTripAvailable){
        mLoadingView.setVisibility(View.GONE);
        if (isTripAvailable) {
            mIsBulkEditButtonActive = true;
            if(mBulkEditIcon != null) {
                mBulkEditIcon.setVisible(true);
            }
            mListView.setVisibility(View.VISIBLE);
            mNoDataView.setVisibility(View.GONE);
        } else {
            mIsBulkEditButtonActive = false;
            if(mBulkEditIcon != null) {
                mBulkEditIcon.setVisible(false);
            }
            mListView.setVisibility(View.GONE);
            mNoDataView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        sendAnalytics(R.string.analytics_category_trips_home, R.string.analytics_action_tap, "Trip-List", 0);

        ProcessedTripSummary ts = mAdapter.getItem(position);
        // Tag-only trips have no detail screen; they show an explanatory dialog and record the tap
        // with -1 instead of 1.
        if (ts.tagOnly) {
            buttonPressAnalytics(getString(R.string.analytics_action_triplist_trip), -1);
            mActivity.showDialog(R.string.mapTripTagOnlyTitle,
                    R.string.mapTripTagOnlyBody,
                    true);
        } else {
            CLog.v(TAG, "Showing " + ts);
            buttonPressAnalytics(getString(R.string.analytics_action_triplist_trip), 1);
            // The tapped summary goes to TripDetailActivity under the "processedTripSummary"
            // extra.
            startActivity(new Intent(mActivity, TripDetailActivity.class).putExtra("processedTripSummary", ts));
        }

    }

    /**
     * Three outcomes: no trips, or bulk edit already running, each record -1 and return; otherwise
     * it records 1 and starts the action mode.
     */
    protected void onEditClick() {
        CLog.v(TAG, "onEditClick");
        if (!mIsBulkEditButtonActive) {
            buttonPressAnalytics(getString(R.string.analytics_action_triplist_edit), -1);
            CLog.v(TAG, "nothing to edit");
            return;
        } else if (mIsBulkEditActive) {
            buttonPressAnalytics(getString(R.string.analytics_action_triplist_edit), -1);
            CLog.v(TAG, "already in bulk edit mode");
            return;
        }
        buttonPressAnalytics(getString(R.string.analytics_action_triplist_edit), 1);
        mActionMode = mActivity.startSupportActionMode(getActionModeCallback());
    }

    private ActionMode.Callback getActionModeCallback() {
        return new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_context_edit, menu);
                mode.setTitle(R.string.menu_trip_list_edit);
                // The first item of the inflated edit menu gets the dark icon to suit the action
                // mode bar.
                final MenuItem item = menu.getItem(0);
                item.setIcon(R.drawable.ic_action_edit_dark);

                mIsBulkEditActive = true;
                mAdapter.setBulkEdit(true);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.menu_bulk_edit) {
                    sendAnalytics(R.string.analytics_category_trips_home, R.string.analytics_action_tap, "Bulk-Label-Trip-Complete", 0);
                    // The adapter receives the mode so it can handle the labelling of the selected
                    // trips itself.
                    mAdapter.bulkEditClicked(mode);
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs however the mode ends, whether the user closes it, the fragment pauses, or
                // a LeaveTripsEvent arrives, so the flag and adapter always reset.
                buttonPressAnalytics(getString(R.string.analytics_action_triplist_exit_edit));
                mIsBulkEditActive = false;
                mAdapter.setBulkEdit(false);
            }
        };
    }

    @Subscribe
    public void onLeaveTripsEvent(TabFragment.LeaveTripsEvent event) {
        // Leaving the trips tab ends bulk edit the same way a pause does.
        if (mActionMode != null) mActionMode.finish();
    }
}
