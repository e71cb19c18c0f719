/*
 * Hosts the app's main tabbed screen: a ViewPager of five child fragments (dashboard, trip list,
 * leaderboard, profile, more) with a TabLayout whose tabs show icons instead of text.
 * setupViewPager fills a ViewPagerAdapter whose page-change listener does the per-tab work: it
 * swaps each tab's icon between the unselected and selected arrays, sets the action bar title,
 * sends tab analytics and updates selectedTab. selectedTab is shared by the listener, selectTab,
 * onResume, onBackPressed, resetTitle and getPageTitle. Tab requests made while the fragment is
 * hidden are held in selectTabOnResume and applied in onResume.
 */
package com.talvario.drivewell.app;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.service.CLog;

import java.util.ArrayList;
import java.util.List;

public class TabFragment extends DwFragment {

    public static final String TAG = "TabFragment";
    /**
     * Bundle key for the tab index that onActivityCreated selects after the pager is built; it
     * defaults to 0 when the key is absent.
     */
    static final String TAB_INDEX_TO_SHOW = "TAB_INDEX_TO_SHOW";

    // unselected and selected tab icons
    TypedArray tabIcons, tabIconsSelected;

    private TabLayout tabLayout;
    private ViewPager viewPager;

    private ViewPagerAdapter adapter;
    /**
     * Written by onPageSelected, selectTab and onResume, and read to pick the icon, the title and
     * the back behaviour; the trip list is index 1 and the dashboard is 0.
     */
    private int selectedTab = 0; // keeps track of selected tab
    /**
     * -1 means no pending selection; any value of 0 or more is applied and then cleared in
     * onResume.
     */
    private int selectTabOnResume = -1;

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment TabFragment.
     */
    public static TabFragment newInstance() {
        TabFragment fragment = new TabFragment();
        CLog.v(TAG, "newInstance");
        return fragment;
    }

    public TabFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_tab;
        // TypedArrays obtained here are held for the fragment's life and must be released in
        // onDestroy.
        tabIcons = getResources().obtainTypedArray(R.array.tab_icons);
        tabIconsSelected = getResources().obtainTypedArray(R.array.tab_icons_selected);
    }

    @Override
    public void onDestroy() {
        // The arrays are recycled before super.onDestroy, after which the icon lookups in the
        // adapter must no longer run.
        tabIcons.recycle();
        tabIconsSelected.recycle();
        super.onDestroy();
    }

    @Override
    public void resetTitle() {
        // Depends on adapter having been built in onActivityCreated; the title comes from the
        // plain string list, not the icon span shown on the tab.
        mActivity.setActionBarTitle(adapter.getTitle(selectedTab));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The field must be set before setupViewPager, because the ViewPagerAdapter constructor
        // attaches its listener to this field rather than to the method parameter.
        viewPager = (ViewPager) mFragmentView.findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) mFragmentView.findViewById(R.id.tabs);
        // setupWithViewPager builds one tab per adapter page and takes each tab's text from
        // getPageTitle, which gives the selected icon to tab selectedTab (0 at this point) and the
        // plain icon to the rest.
        tabLayout.setupWithViewPager(viewPager);

        // need to have the app name for the first tab
        mActivity.setActionBarTitle(getString(R.string.app_name));

        // if we need to show a specified tab, see which one
        Bundle bundle = getArguments();
        if (bundle != null) {
            // getTabAt gives null for an index outside the five tabs, so callers must pass 0 to 4.
            int ix = bundle.getInt(TAB_INDEX_TO_SHOW, 0);
            TabLayout.Tab tab = tabLayout.getTabAt(ix);
            tab.select();
        }
    }

    /**
     * Allows the external select of tabs.
     * If the fragment is not visible, the tab is selected on resume.
     * @param p index of the tab to select
     */
    public void selectTab(int p) {
        // A hidden fragment's tabs are not driven now; the index is saved and selected in onResume
        // instead.
        if (isVisible()) {
            TabLayout.Tab tab = tabLayout.getTabAt(p);
            tab.select();
            selectedTab = p;
        } else {
            selectTabOnResume = p;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (selectTabOnResume >= 0) {
            TabLayout.Tab tab = tabLayout.getTabAt(selectTabOnResume);
            tab.select();
            selectedTab = selectTabOnResume;
            selectTabOnResume = -1;
        }
    }

    /**
     * Returning true consumes the back press; from any tab other than the dashboard, back first
     * returns to tab 0.
     */
    @Override
    public boolean onBackPressed() {
        // if showing the first tab, let superclass handle it.
        if (selectedTab == 0) return false;

        // otherwise an analytics event for selecting tab will be fired.
        selectTab(0);
        return true;
    }

    public void setupViewPager(ViewPager viewPager) {
        // Child fragment manager, so the pages' fragments belong to this fragment and not to the
        // activity.
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(mActivity.getNewFragment("DashboardFragment"), getString(R.string.app_name));
        adapter.addFragment(mActivity.getNewFragment(TripListFragment.TAG), getString(R.string.menu_trip_list));
        adapter.addFragment(mActivity.getNewFragment("VariableLeaderboardFragment"), getString(R.string.menu_leaderboard));
        adapter.addFragment(mActivity.getNewFragment("ProfileFragment"), getString(R.string.menu_profile));
        adapter.addFragment(mActivity.getNewFragment("MoreFragment"), getString(R.string.menu_more));
        viewPager.setAdapter(adapter);
    }

    public class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    CLog.v(TAG, "onPageScrolled " + position);
                }

                @Override
                public void onPageSelected(int position) {
                    CLog.v(TAG, "onPageSelected " + position);
                    // selectedTab still holds the previous tab here, so the activity receives both
                    // the new position and the one being left.
                    mActivity.onPageSelected(position, selectedTab);

                    // Index 1 is the trip list, the second fragment added in setupViewPager;
                    // leaving it posts LeaveTripsEvent on the bus.
                    if (position != selectedTab && (selectedTab == 1)) {
                        // We just left the trip list tab, post an event
                        BusProvider.getInstance().post(new LeaveTripsEvent());
                    }

                    // Restores the unselected icon on the previous tab, then gives the new tab its
                    // selected icon; for example, moving from 0 to 2 resets tab 0 and highlights
                    // tab 2.
                    tabLayout.getTabAt(selectedTab).setText(getImageSpan(tabIcons.getResourceId(selectedTab, -1)));
                    tabLayout.getTabAt(position).setText(getImageSpan(tabIconsSelected.getResourceId(position, -1)));
                    mActivity.setActionBarTitle(mFragmentTitleList.get(position));
                    sendAnalytics(R.string.analytics_category_tab_bar, R.string.analytics_action_tap, mFragmentTitleList.get(position), 0);
                    // Updated last so that every step above still sees the tab being left.
                    selectedTab = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    CLog.v(TAG, "onPageScrolled " + state);

                }
            });
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // On the selected position this also calls onPageSelected on the activity with the
            // same index twice, then returns the highlighted icon.
            if (selectedTab == position) {
                mActivity.onPageSelected(position, selectedTab);
                return getImageSpan(tabIconsSelected.getResourceId(position, -1));
            } else {
                return getImageSpan(tabIcons.getResourceId(position, -1));
            }
        }

        public CharSequence getTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        /**
         * Builds a one-character string whose single space is covered by an ImageSpan of the
         * drawable, so a tab shows only the icon; bounds are set to the intrinsic size because a
         * drawable with empty bounds draws nothing.
         */
        public SpannableString getImageSpan(int tabIcon) {
            Drawable d = ContextCompat.getDrawable(mActivity, tabIcon);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            SpannableString sb = new SpannableString(" ");
            ImageSpan imageSpan = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
            sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        }
    }

    /**
     * Empty event type; its arrival on the bus only signals that the user left the trip list tab.
     */
    public class LeaveTripsEvent {
    }

}
