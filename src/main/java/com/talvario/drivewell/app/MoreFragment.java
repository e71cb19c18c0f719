package com.talvario.drivewell.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talvario.drivewell.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The last tab: a list of the app's other screens.
 */
public class MoreFragment extends DwFragment {
    public static final String TAG = "MoreFragment";

    private static final String TRACK_MY_VEHICLES = "com.talvario.drivewell.app.TrackMyVehiclesActivity";
    private static final String LOGOUT = "logout";

    private final List<String> mTitles = new ArrayList<>();
    /**
     * The tag of the screen each entry opens, at the entry's position.
     */
    private final List<String> mTags = new ArrayList<>();

    public MoreFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_more;
        mTitleResId = R.string.menu_more;
        mAnalyticsTitle = getString(R.string.menu_more);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mTitles.clear();
        mTags.clear();
        addEntry(R.string.menu_vehicles, "VehiclesFragment");
        addEntry(R.string.menu_track_my_vehicles, TRACK_MY_VEHICLES);
        if (getResources().getBoolean(R.bool.enableAddFriends)) {
            addEntry(R.string.menu_add_friends, "AddFriendFragment");
        }
        addEntry(R.string.menu_driving_tips, "TipsViewPagerFragment");
        addEntry(R.string.menu_contest_info, "ContestInfoFragment");
        addEntry(R.string.menu_help, "HelpFragment");
        addEntry(R.string.menu_logout, LOGOUT);

        ListView list = (ListView) mFragmentView.findViewById(R.id.more_list);
        list.setAdapter(new ArrayAdapter<>(mActivity, android.R.layout.simple_list_item_1, mTitles));
        list.setOnItemClickListener((parent, view, position, id) -> open(position));
    }

    private void addEntry(int titleResId, String tag) {
        mTitles.add(getString(titleResId));
        mTags.add(tag);
    }

    private void open(int position) {
        buttonPressAnalytics(mTitles.get(position));
        String tag = mTags.get(position);
        if (TRACK_MY_VEHICLES.equals(tag)) {
            startActivity(new Intent().setClassName(mActivity, TRACK_MY_VEHICLES));
        } else if (LOGOUT.equals(tag)) {
            mModel.getAccountManager().logout();
        } else {
            mActivity.showFragment(tag);
        }
    }
}
