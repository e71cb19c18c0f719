package com.talvario.drivewell.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.Badge;
import com.talvario.drivewell.model.types.ClaimBadgeResponse;
import com.talvario.drivewell.model.types.ClaimBadgesRequest;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.widgets.BadgeDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The profile's badges, one cell each: the badge's picture and title. A tap shows the badge in a
 * BadgeDialog and posts the dialog on the bus; an earned badge is claimed the first time it is opened.
 */
public class BadgeAdapter extends ArrayAdapter<Badge> {
    public static final String TAG = "BadgeAdapter";

    private final DwApp mActivity;
    private final Model mModel;
    private final ArrayList<Badge> mBadges;

    public BadgeAdapter(Context context, List<Badge> badges, DwApp activity, Model model) {
        super(context, R.layout.badge_item);
        mBadges = badges != null ? new ArrayList<>(badges) : new ArrayList<Badge>();
        addAll(mBadges);
        mActivity = activity;
        mModel = model;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.badge_item, parent, false);
        }
        final Badge badge = getItem(position);
        // a badge the marketing texts don't name keeps its handle as title
        mModel.getMarketing().fill(badge);
        mActivity.fillBadge(position, mBadges, (ImageView) view.findViewById(R.id.badge_image));
        ((TextView) view.findViewById(R.id.badge_title)).setText(badge.title != null ? badge.title : badge.handle);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BadgeDialog dialog = BadgeDialog.newInstance(badge.title, badge.text, badge.achievedUrl,
                        badge.summary, badge.isAchieved(), mActivity, mModel, mActivity.isShareEnabled());
                dialog.show(mActivity.getSupportFragmentManager(), BadgeDialog.class.getSimpleName());
                BusProvider.getInstance().post(dialog);
                if (badge.isAchieved() && badge.claimDate == null) {
                    claim(badge);
                }
            }
        });
        return view;
    }

    /**
     * Claims an earned badge on the server; the badges that come back, with its claim date, take
     * the place of the shown ones.
     */
    private void claim(Badge badge) {
        mModel.getScoreManager().pushClaimBadge(new ClaimBadgesRequest(Collections.singletonList(badge.handle)),
                new QueuedNetworkCallback<ClaimBadgeResponse>() {
                    @Override
                    public void post(ClaimBadgeResponse result) {
                        if (result.isSuccess && result.badges != null) {
                            mBadges.clear();
                            mBadges.addAll(result.badges);
                            clear();
                            addAll(mBadges);
                        }
                    }
                });
    }
}
