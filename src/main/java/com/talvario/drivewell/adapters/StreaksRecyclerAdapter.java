package com.talvario.drivewell.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.Streak;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One line per streak: its category, the current run of trips and distance, and (outside the
 * dashboard card) the best run. Distances show in miles when the user prefers them.
 */
public class StreaksRecyclerAdapter extends RecyclerView.Adapter<StreaksRecyclerAdapter.StreakHolder> {
    static final double MILES_PER_KM = 0.621371;

    private final ArrayList<Streak> mStreaks;
    private final Context mContext;
    private final boolean mCardMode;
    private final boolean mUseMiles;

    static class StreakHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView current;
        final TextView best;

        StreakHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.streak_title);
            current = (TextView) itemView.findViewById(R.id.streak_current);
            best = (TextView) itemView.findViewById(R.id.streak_best);
        }
    }

    public StreaksRecyclerAdapter(ArrayList<Streak> streaks, Context context, boolean cardMode, boolean useMiles) {
        mStreaks = streaks;
        mContext = context;
        mCardMode = cardMode;
        mUseMiles = useMiles;
    }

    @Override
    public StreakHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StreakHolder(LayoutInflater.from(mContext).inflate(R.layout.streak_item, parent, false));
    }

    @Override
    public void onBindViewHolder(StreakHolder holder, int position) {
        Streak streak = mStreaks.get(position);
        String[] names = mContext.getResources().getStringArray(R.array.score_handle_names);
        holder.title.setText(streak.handle != null && streak.handle.ordinal() < names.length ? names[streak.handle.ordinal()] : "");
        int currentTrips = streak.current != null ? streak.current.tripCount : 0;
        float currentKm = streak.current != null ? streak.current.distanceKm : 0;
        holder.current.setText(formatRun(currentTrips, currentKm));
        if (!mCardMode && streak.best != null && streak.best.tripCount > 0) {
            holder.best.setText(mContext.getString(R.string.streak_best, formatRun(streak.best.tripCount, streak.best.distanceKm)));
            holder.best.setVisibility(View.VISIBLE);
        } else {
            holder.best.setVisibility(View.GONE);
        }
    }

    private String formatRun(int trips, float distanceKm) {
        String distance = String.format(Locale.getDefault(),
                mContext.getString(mUseMiles ? R.string.streak_distance_mi : R.string.streak_distance_km),
                mUseMiles ? distanceKm * MILES_PER_KM : distanceKm);
        return mContext.getResources().getQuantityString(R.plurals.streak_trips, trips, trips, distance);
    }

    @Override
    public int getItemCount() {
        return mStreaks.size();
    }
}
