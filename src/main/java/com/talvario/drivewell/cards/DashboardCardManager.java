/*
 * Base for dashboard cards. The dashboard calls onActivityCreated with itself and a parent layout;
 * this caches the model, the DwApp activity and an inflater, then calls createView to inflate the
 * layout id given to the constructor. onDashboardResumed and onDashboardPaused register and
 * unregister the card on the shared bus, so subclass subscribers only receive events while the
 * dashboard is resumed. Visibility goes through show, hide and setEnable, which need mCardView to
 * exist.
 */
package com.talvario.drivewell.cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvario.drivewell.app.DashboardFragment;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.Delay;

public abstract class DashboardCardManager {
    int                 mTopLayoutResourceId = 0;
    ViewGroup           mParentlayout;
    View                mCardView;
    DashboardFragment   mDashboard;
    Model               mModel;
    LayoutInflater      mInflater;
    DwApp               mActivity;
    boolean             mIsInDashboard = false;
    Delay               mDelay = Delay.OK;
    boolean             mEnabledP = true;
    boolean             mIsResumed = false;

    public DashboardCardManager(int resLayoutId) {
        mTopLayoutResourceId = resLayoutId;
    }

    /**
     * These fields must be set before createView, because inflating the card uses mInflater and
     * mParentlayout, and subclasses also use mActivity there.
     */
    public View onActivityCreated(DashboardFragment dashboard, ViewGroup parentLayout) {
        mDashboard = dashboard;
        mModel = dashboard.getModel();
        mParentlayout = parentLayout;
        mActivity = (DwApp) mDashboard.getActivity();
        mInflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = createView();

        return view;
    }

    public void onDashboardResumed() {
        mDelay = mDashboard.getDelay();
        mIsResumed = true;
        BusProvider.getInstance().register(this);
    }

    public void onDashboardPaused() {
        mIsResumed = false;
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Subclasses call this first because mCardView and mIsInDashboard are only set here.
     */
    public View createView() {
        mIsInDashboard = true;
        mCardView = mInflater.inflate(mTopLayoutResourceId, mParentlayout,false);
        return mCardView;
    }

    public View getCardView() {
        return mCardView;
    }

    public DwApp getActivity() {
        return mActivity;
    }

    public View getView() {
        return mCardView;
    }
    /**
     * Passing true gives View.GONE, which frees the card's space in the layout; false gives
     * INVISIBLE, which keeps the space.
     */
    public void    hide(boolean gone) {
        checkViewState();
        if (gone) {
            mCardView.setVisibility(View.GONE);
        }
        else {
            mCardView.setVisibility(View.INVISIBLE);
        }
    }
    public void show() {
        checkViewState();
        mCardView.setVisibility(View.VISIBLE);
    }

    /**
     * Guards show and hide: calling them before createView has inflated the card throws
     * IllegalStateException.
     */
    private void checkViewState() {
        if (mCardView == null) {
            throw new IllegalStateException("Card view is undefined");
        }
    }

    public boolean isInDashboard() {
        return mIsInDashboard;
    }

    public boolean isPresent() {
        return isInDashboard() && mEnabledP;
    }

    /**
     * The flag is always stored, but visibility only changes once createView has run; before that
     * no view is touched.
     */
    synchronized public void setEnable(boolean enable) {
        mEnabledP = enable;
        if (isInDashboard()) {
            if (mEnabledP) {
                show();
            }
            else {
                hide(true);
            }
        }
    }
    public boolean isEnabled() {
        return mEnabledP;
    }
}
