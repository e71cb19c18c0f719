package com.talvario.drivewell.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.DrivingTip;
import com.talvario.drivewell.model.types.DrivingTips;

import java.util.ArrayList;
import java.util.List;

/**
 * One page for each driving tip, showing its text; the page title is the tip's type.
 */
public class TipsViewPagerFragmentAdapter extends FragmentStatePagerAdapter {
    private final List<DrivingTip> mTips = new ArrayList<>();

    public TipsViewPagerFragmentAdapter(FragmentManager fm, DrivingTips tips) {
        super(fm);
        mTips.addAll(tips.tips);
    }

    public void UpdateTips(DrivingTips tips) {
        mTips.clear();
        mTips.addAll(tips.tips);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return TipFragment.newInstance(mTips.get(position).body);
    }

    @Override
    public int getCount() {
        return mTips.size();
    }

    /**
     * Pages are made anew when the tips change.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position < mTips.size() ? mTips.get(position).getTipType().name() : "";
    }

    /**
     * A tip's page.
     */
    public static class TipFragment extends Fragment {
        static final String ARG_BODY = "body";

        static TipFragment newInstance(String body) {
            TipFragment f = new TipFragment();
            Bundle args = new Bundle();
            args.putString(ARG_BODY, body);
            f.setArguments(args);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.tip_page, container, false);
            ((TextView) view.findViewById(R.id.tip_body)).setText(getArguments().getString(ARG_BODY));
            return view;
        }
    }
}
