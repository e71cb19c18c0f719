/*
 * Shows the signed-in user's profile header and a grid of badges. onCreate picks the layout, title
 * and analytics name and reads the photo flag. onActivityCreated then calls configureUI to look up
 * the views. Between onResume and onPause a bus subscriber is registered, so profile events and
 * badge-click events can reach processProfileChanges and analytics. onResume also starts a profile
 * load and, when badges are enabled, a badge pull that can fall back to stored badges. Both the
 * network and the stored badges go through onBadgesChanged, which rebuilds the grid adapter.
 */
package com.talvario.drivewell.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.BadgeAdapter;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.BadgesResponse;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.DarkModeTreatments;
import com.talvario.drivewell.widgets.BadgeDialog;
import com.talvario.drivewell.widgets.HeaderGridView;
import com.talvario.drivewell.widgets.RoundedImageView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

public class ProfileFragment extends DwFragment {
    public static final String TAG = "ProfileFragment";

    protected BadgeAdapter mAdapter;
    protected View mHeader;
    protected RoundedImageView mProfilePic;
    protected TextView mProfileUsername;
    protected TextView mProfileDescription;
    public View mBadgesLayout;
    protected HeaderGridView mBadgesGrid;
    /**
     * Read once in onCreate from a boolean resource; processProfileChanges uses it to decide
     * whether the picture is loaded and visible at all.
     */
    protected boolean mIsPhotoEnabled;

    /**
     * One subscriber instance is kept for the fragment's life, so the same object passed to
     * register in onResume is the one passed to unregister in onPause.
     */
    BaseSubscriber mBaseSubscriber = new BaseSubscriber();

    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_profile;
        mTitleResId = R.string.menu_profile;
        mAnalyticsTitle = getString(R.string.analytics_profile);

        mIsPhotoEnabled = getResources().getBoolean(R.bool.isProfilePictureEnabled);
    }

    @Override
    public void onResume() {
        super.onResume();

        BusProvider.getInstance().register(mBaseSubscriber);

        // loadProfile takes no callback; the result is expected to reach the screen through the
        // subscriber's onProfileChanged.
        mModel.getAccountManager().loadProfile();

        if (getResources().getBoolean(R.bool.enableBadges)) {
            // When the network request is skipped or queued rather than run at once, the callback
            // shows stored badges first, so the grid is not empty while waiting.
            mModel.getScoreManager().pullBadges(Delay.OK, new QueuedNetworkCallback<BadgesResponse>() {
                // Becomes true only after a non-null stored response has been handed to
                // onBadgesChanged; post reads it to decide whether a network failure still
                // matters.
                boolean loadedFromCache = false;

                @Override
                public void skipped() {
                    loadFromCache();
                }

                @Override
                public void enqueued() {
                    loadFromCache();
                }

                @Override
                public void post(BadgesResponse response) {
                    // A reply that failed and is not cached is dropped if stored badges are
                    // already shown, so a good grid is not replaced by an error dialog. With
                    // nothing shown, it goes on to onBadgesChanged, which shows the network error
                    // dialog.
                    if (!response.isSuccess && !response.isCached()) {
                        if (loadedFromCache) {
                            return;
                        }
                    }
                    onBadgesChanged(response);
                }

                private void loadFromCache() {
                    // Stops a second cache read once stored badges have been shown, for example
                    // when both skipped and enqueued fire. After a null stored response the flag
                    // stays false, so a later call reads again.
                    if (!loadedFromCache) {
                        mModel.getScoreManager().loadBadges(new Callback<BadgesResponse>() {
                            @Override
                            public void post(BadgesResponse response) {
                                // Nothing stored yet: the grid waits for the network.
                                if (response == null) {
                                    return;
                                }
                                loadedFromCache = true;
                                onBadgesChanged(response);
                            }
                        });
                    }
                }

                @Override
                public void deauthorized(BadgesResponse response) {
                }
            });
        }
    }


    @Override
    public void onPause() {
        // Unregistered before super.onPause, so no profile or badge event is delivered once the
        // fragment is pausing.
        BusProvider.getInstance().unregister(mBaseSubscriber);
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        configureUI();
    }

    protected void configureUI() {
        // Needs mFragmentView to exist, which is why this runs from onActivityCreated. Tapping
        // anywhere on the header opens the profile editor.
        mHeader = mFragmentView.findViewById(R.id.profile_header);
        mHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.showFragment("EditProfileFragment");
            }
        });

        mBadgesLayout = mFragmentView.findViewById(R.id.profile_badges_layout);
        mBadgesGrid = (HeaderGridView) mFragmentView.findViewById(R.id.profile_badges_content);

        mProfilePic = (RoundedImageView) mHeader.findViewById(R.id.profile_pic);
        mProfileUsername = (TextView) mHeader.findViewById(R.id.profile_username);
        mProfileUsername.setTypeface(mProfileUsername.getTypeface(), Typeface.BOLD);
        mProfileDescription = (TextView) mHeader.findViewById(R.id.profile_description);

        // INVISIBLE keeps the badge area's space in the layout. In SEMILIVE mode the badges are
        // still pulled and put in the adapter, but they are not shown.
        if (mActivity.getCurrentDarkMode() == DarkModeTreatments.Mode.SEMILIVE ||
            !mActivity.getResources().getBoolean(R.bool.enableBadges)) {
            // in semi-live mode, hide achievements altogether
            CLog.v(TAG, "Hiding achievements in semi-live mode");
            mBadgesLayout.setVisibility(View.INVISIBLE);
        }
    }

    class BaseSubscriber {
        @Subscribe
        public void onProfileChanged(Profile profile) {
            processProfileChanges(profile);
        }

        @Subscribe
        public void onBadgeClicked(BadgeDialog dialog) {
            String dialogTitle = dialog.getTitle();
            // The dialog title is appended straight onto the action string with no separator, so
            // each badge gets its own analytics label.
            buttonPressAnalytics(getString(R.string.analytics_action_achievements_badgeclick) + dialogTitle);
        }
    }

    public void onBadgesChanged(BadgesResponse response) {
        CLog.v(TAG, "onBadgesChanged success=" + response.isSuccess + " cached=" + response.isCached());
        // Badge callbacks can arrive after the fragment is detached; returning here avoids
        // touching mActivity and the grid then.
        if (!isAdded()) {
            return;
        }

        if (response.isSuccess || response.isCached()) {
            // Each usable response builds the adapter anew, so fresher badges replace those shown.
            mAdapter = new BadgeAdapter(mActivity, response.badges, mActivity, mModel);
            mBadgesGrid.setAdapter(mAdapter);
        } else {
            // Reached only for a failed, uncached response. From the pull callback that happens
            // only while no stored badges are shown.
            mActivity.showDialog(R.string.network_error_title, R.string.network_error_body, true);
        }
    }

    protected void processProfileChanges(Profile profile) {
        CLog.d(TAG, "onProfileChanged: "+profile);
        // A failed, uncached profile leaves the header as it was rather than blanking it.
        if (!profile.isSuccess && !profile.isCached()) {
            return;
        }

        CLog.d(TAG, "username: "+profile.username);
        // The username is preferred and the first name is the fallback. If both are null the
        // previous text stays.
        if (profile.username != null) {
            mProfileUsername.setText(profile.username);
        } else {
            if (profile.firstName != null) {
                mProfileUsername.setText(profile.firstName);
            }
        }

        if (mIsPhotoEnabled) {
            // A null photoUrl leaves the current image as it is, but the view is still made
            // visible. The placeholder shows while Picasso loads, and the TAG tag groups these
            // requests in Picasso.
            if (profile.photoUrl != null) {
                Picasso.with(mActivity)
                        .load(profile.photoUrl)
                        .tag(TAG)
                        .placeholder(R.drawable.photo_default)
                        .into(mProfilePic);
            }

            mProfilePic.setVisibility(View.VISIBLE);
        } else {
            mProfilePic.setVisibility(View.INVISIBLE);
        }

        setProfileDescription(profile);
    }

    protected void setProfileDescription(Profile profile) {
        // Builds up to two lines, the group id and then the formatted account id, each ending in a
        // newline. With both null the description is set to an empty string.
        StringBuilder sb = new StringBuilder();
        if (profile.groupId != null) {
            sb.append(profile.groupId);
            sb.append("\n");
        }
        if (profile.customerKey != null) {
            sb.append(String.format(getString(R.string.profile_account_id_display), profile.customerKey));
            sb.append("\n");
        }

        mProfileDescription.setText(sb.toString());
    }
}
