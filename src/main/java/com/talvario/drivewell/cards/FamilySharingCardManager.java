/*
 * Dashboard card for family sharing that shows one of three modes: a scrollable row of member
 * icons, a create-or-dismiss prompt, or nothing. The last mode is kept in shared preferences so
 * createView can restore it before any data arrives. On each resume and on every
 * FamilyStatusChanged bus event, retrieveFamilyMembers syncs the family group through
 * GroupManager. From the result it shows pending invitations, rebuilds mMembers and the color map
 * that MemberViewAdapter binds from, and picks the mode. The subscription handle is kept in
 * mGlobal so that pausing can dispose a sync still in flight.
 */
package com.talvario.drivewell.cards;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v17.leanback.widget.HorizontalGridView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.AppPrefs;
import com.talvario.drivewell.app.InvitationsDialogFragment;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.groups.Invitation;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.groups.MemberProfile;
import com.talvario.drivewell.widgets.RoundedImageView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import java.util.ArrayList;
import java.util.HashMap;

public class FamilySharingCardManager extends DashboardCardManager {
    public enum MODE {
        FAMILY_DECISION,
        VIEW_FAMILY,
        NONE
    }
    public static final String TAG = "FamilySharingCardManager";
    /**
     * The stored string is a MODE constant name, written by saveDisplayMode and read back with
     * MODE.valueOf.
     */
    private static final String PREF_LAST_DISPLAY_MODE_KEY = "PREF_PREVIOUS_DISPLAY_MODE_KEY";

    MODE                        mDisplayMode = MODE.NONE;
    ArrayList<MemberProfile>    mMembers = new ArrayList<>();
    MemberViewAdapter           mMemberAdapter;
    TextView                    mCardTitle;
    Disposable                  mGlobal = null;
    /**
     * Maps an adapter position to a running count of photo-less members, which selects the
     * background color for that member's initials.
     */
    HashMap<Integer, Integer>   mColorIteratorIndexMap = new HashMap<>();
    /**
     * Pixel distance a finger may travel sideways between down and up and still count as a tap; it
     * is read from a dimension in createView.
     */
    int                         mScrollThreshold = 0;


    class MemberViewHolder extends RecyclerView.ViewHolder {
        TextView _abvView;
        RoundedImageView _photoImage;
        TextView _usernameView;

        public MemberViewHolder(View itemView) {
            super(itemView);
        }
    }

    class MemberViewAdapter extends RecyclerView.Adapter<MemberViewHolder> {

        @Override
        public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.dashboard_member_icon_layout, parent,
                    false);

            // The listener returns true for every event, consuming it; a tap is recognised only by
            // comparing the up position with the saved down position.
            layout.setOnTouchListener(new View.OnTouchListener() {
                MotionEvent downEvent;

                // Use threshold so that a small finger movement while tapping still counts as a tap

                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        // Save a copy of the touch, the framework recycles the event after dispatch
                        if (downEvent != null) {
                            downEvent.recycle();
                        }
                        downEvent = MotionEvent.obtain(motionEvent);
                    }
                    else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // Only horizontal movement counts: with a threshold of 20 px, a release 12
                        // px from the down point opens the family screen, while a release 30 px
                        // away does not.
                        if (Math.abs(motionEvent.getRawX() - downEvent.getRawX()) < mScrollThreshold) {
                            // Touch released without swiping more than threshold, consider a valid tap
                            onViewFamily();
                        }
                    }
                    return true;
                }
            });

            MemberViewHolder holder = new MemberViewHolder(layout);
            TextView abvView = (TextView)layout.findViewById(R.id.txt_member_name_abv);
            TextView usernameView = (TextView)layout.findViewById(R.id.txt_member_username);
            holder._abvView = abvView;
            holder._usernameView = usernameView;
            holder._photoImage = (RoundedImageView) layout.findViewById(R.id.rimg_profile_photo);
            return holder;
        }

        @Override
        public void onBindViewHolder(MemberViewHolder holder, int position) {
            if (position == RecyclerView.NO_POSITION) return;

            MemberProfile memberProfile = mMembers.get(position);
            holder._usernameView.setText(memberProfile.username);

            // Members in the color map have no photo URL and get initials on a colored shape; the
            // others load their photo.
            if (mColorIteratorIndexMap.containsKey(position)){
                // show initials on a colored background
                int backgroundColor = getIteratorColor(mColorIteratorIndexMap.get(position));

                GradientDrawable bgShape = new GradientDrawable();

                // add rounded corners
                final int dim = mActivity.getResources().getDimensionPixelSize(R.dimen.dash_family_icon_corner_radius);
                bgShape.setCornerRadius(dim);

                bgShape.setColor(backgroundColor);
                holder._abvView.setBackground(bgShape);

                holder._photoImage.setVisibility(View.GONE);
                holder._abvView.setVisibility(View.VISIBLE);

                String initials = GroupManager.getMemberAbv(memberProfile);
                holder._abvView.setText(initials);
            } else {
                holder._photoImage.setVisibility(View.VISIBLE);
                holder._abvView.setVisibility(View.GONE);
                String photoUrl = memberProfile.getPhotoUrl();
                // Picasso shows the default photo drawable until the image at photoUrl has loaded.
                Picasso.with(mActivity).load(photoUrl).placeholder(R.drawable.photo_default).into(holder._photoImage);
            }
        }

        @Override
        public int getItemCount() {
            return mMembers.size();
        }

        private int getIteratorColor(int iteratorIndex){
            TypedArray iteratorChoices = mActivity.getResources().obtainTypedArray(R.array.user_icon_color_iterator);
            try {
                // The index wraps around the color array: with 4 colors, the sixth photo-less
                // member (index 5) gets color 1, and 0 is the fallback if an entry is not a color.
                return iteratorChoices.getColor(iteratorIndex % iteratorChoices.length(), 0);
            } finally {
                // The TypedArray is recycled in finally so it is released even when getColor
                // throws.
                iteratorChoices.recycle();
            }
        }
    }

    public FamilySharingCardManager() {
        super(R.layout.dash_card_family_sharing);
    }

    @Override
    public View createView() {
        super.createView();

        // Read before setCardMode below, since that may build the member row whose touch listeners
        // compare against it.
        mScrollThreshold = mActivity.getResources().getDimensionPixelSize(R.dimen.dash_family_card_scroll_threshold);

        mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDashboard.sendAnalytics(R.string.analytics_category_dashboard, R.string.analytics_action_tap, "FamilySharing-Tile", 0);
            }
        });

        mCardTitle = (TextView) mCardView.findViewById(R.id.txt_family_card_title);
        mCardTitle.setTypeface(mCardTitle.getTypeface(), Typeface.BOLD);
        // Restores the last saved mode so the card shows its previous content until the first sync
        // answers.
        setCardMode(getInitialDisplayMode());

        return mCardView;
    }

    private MODE getInitialDisplayMode() {
        SharedPreferences sharedPreferences = AppPrefs.get();
        // With no stored key the default is NONE; MODE.valueOf throws IllegalArgumentException for
        // a string that names no constant.
        return MODE.valueOf(sharedPreferences.getString(PREF_LAST_DISPLAY_MODE_KEY, MODE.NONE.name()));
    }

    private void saveDisplayMode(MODE mode) {
        AppPrefs.get().edit().putString(PREF_LAST_DISPLAY_MODE_KEY, mode.name()).apply();
    }

    /**
     * Each branch replaces the contents of the card frame, and the mode is recorded and persisted
     * afterwards. mDisplayMode changes only here, so VIEW_FAMILY always comes with a freshly built
     * mMemberAdapter.
     */
    protected void setCardMode(MODE displayMode) {
        switch (displayMode) {
            case VIEW_FAMILY: {
                setFamilyViewCardContent();
                break;
            }
            case NONE: {
                setEmptyCardContent();
                break;
            }
            case FAMILY_DECISION: {
                setFamilyDecisionCardContent();
                break;
            }
        }
        mDisplayMode = displayMode;
        saveDisplayMode(mDisplayMode);
    }

    @Subscribe
    public void onFamilyStatusChanged(GroupManager.FamilyStatusChanged unused) {
        CLog.i(TAG, "<><><><> Family status changed, retrieving all family members <><><><><>");
        retrieveFamilyMembers();
    }

    protected void retrieveFamilyMembers() {
        // The Observer receives the GroupManager after the FAMILY sync, and onSubscribe stores the
        // Disposable so onDashboardPaused can cancel the request.
        GroupManager.get().synch(GroupManager.SynchType.FAMILY, new Observer<GroupManager>() {

            @Override
            public void onSubscribe(Disposable d) {
                mGlobal = d;
            }

            @Override
            public void onNext(GroupManager groupManager) {
                // Clearing mGlobal marks the sync as answered, so a later pause has nothing to
                // dispose.
                mGlobal = null;
                try {
                    // pending invitations to a family group show in their dialog, one after another
                    ArrayList<Invitation> invitations = new ArrayList<>(groupManager.getInvitations());
                    // The tag lookup keeps a second invitations dialog from opening while one is
                    // already shown.
                    if (!invitations.isEmpty() && mActivity.getSupportFragmentManager().findFragmentByTag(InvitationsDialogFragment.TAG) == null) {
                        mActivity.showFragment(InvitationsDialogFragment.TAG, InvitationsDialogFragment.createInvitationArgument(invitations));
                    }
                    ArrayList<MemberProfile> familyMemberList = groupManager.getSortedFamilyMemberList();
                    if (familyMemberList != null && familyMemberList.size() > 0) {
                        // Populate family members and set viewing mode
                        if (mDisplayMode != MODE.VIEW_FAMILY) {
                            setCardMode(MODE.VIEW_FAMILY);
                        }
                        // Both collections are rebuilt from scratch so that positions in the map
                        // match the new list order.
                        mMembers.clear();
                        mColorIteratorIndexMap.clear();
                        int i = 0;
                        for (MemberProfile memberProfile : familyMemberList) {
                            mMembers.add(memberProfile);

                            String profilePhotoUrl = memberProfile.getPhotoUrl();
                            if (profilePhotoUrl == null){
                                // The map value is the count of photo-less members seen so far.
                                // For members [photo, none, photo, none] the map becomes {1:0,
                                // 3:1}, giving them the first and second colors.
                                mColorIteratorIndexMap.put(i, mColorIteratorIndexMap.size());
                            }
                            i++;
                        }
                        mMemberAdapter.notifyDataSetChanged();
                    } else {
                        // Empty family list, so do create mode, or hide
                        if (GroupManager.get().shouldShowFamilyCard()) {
                            setCardMode(MODE.FAMILY_DECISION);
                        } else {
                            setCardMode(MODE.NONE);
                        }
                    }
                } catch (Exception e) {
                    // Any exception while updating the card goes to onError, which only logs,
                    // leaving the card in whatever mode it had reached.
                    onError(e);
                }
            }

            @Override
            public void onError(Throwable e) {
                mGlobal = null;
                // on error just log exception but don't change anything else
                if (e instanceof Exception) {
                    CLog.e(TAG, e.toString(), (Exception) e);
                }  else {
                    CLog.e(TAG, e.toString());
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    protected void setFamilyViewCardContent() {
        mCardTitle.setText(R.string.dash_card_title_family_sharing_view);
        FrameLayout contentFrame = (FrameLayout) mCardView.findViewById(R.id.frm_family_card_content);
        contentFrame.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_family_card_content, contentFrame, true);

        Button viewFamilyButton = (Button) contentFrame.findViewById(R.id.but_view_family);
        viewFamilyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewFamily();
            }
        });

        HorizontalGridView horizontalGridView = (HorizontalGridView) contentFrame.findViewById(R.id.hrzg_family_icons);
        mMemberAdapter = new MemberViewAdapter();
        horizontalGridView.setAdapter(mMemberAdapter);
        // One row of icons with wrap-content height, scrolled horizontally by the grid.
        horizontalGridView.setNumRows(1);
        horizontalGridView.setRowHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    protected void setFamilyDecisionCardContent() {
        mCardTitle.setText(R.string.dash_card_title_family_sharing_info);

        FrameLayout contentFrame = (FrameLayout) mCardView.findViewById(R.id.frm_family_card_content);
        contentFrame.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.create_family_card_content, contentFrame, true);

        Button confirmButton = (Button) contentFrame.findViewById(R.id.but_family_more);
        Button cancelButton = (Button) contentFrame.findViewById(R.id.but_cancel);

        // Cancel hides the card and clears the show flag, so later empty syncs choose NONE;
        // confirm opens the family decision screen.
        cancelButton.setOnClickListener(view -> onDismissFamilyCard());
        confirmButton.setOnClickListener(view -> mActivity.showFragment("FamilyDecisionFragment"));

    }

    protected void setEmptyCardContent() {
        // The card frame is emptied but the card itself stays visible; hiding is done by
        // onDismissFamilyCard or setEnable.
        mCardTitle.setText("");
        FrameLayout contentFrame = (FrameLayout) mCardView.findViewById(R.id.frm_family_card_content);
        contentFrame.removeAllViews();
    }


    @Override
    public void onDashboardResumed() {
        super.onDashboardResumed();
        // Called after the base registration, so the card is on the bus and mDelay is current
        // before the sync starts.
        retrieveFamilyMembers();
    }
    @Override
    public void onDashboardPaused() {
        // A sync still pending is disposed before the bus registration ends, so its result is
        // dropped while the dashboard is paused.
        if (mGlobal != null) {
            mGlobal.dispose();
        }
        super.onDashboardPaused();
    }

    protected void onViewFamily() {
        mActivity.showFragment("FamilyManagementFragment");
    }

    protected void onDismissFamilyCard() {
        // hide(true) sets the card to GONE, so it takes no space in the dashboard.
        hide(true);

        GroupManager.get().setShouldShowFamilyCard(false);
    }
}
