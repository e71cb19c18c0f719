package com.talvario.drivewell.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.Leaderboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * One entry per leaderboard category: its title, the user's rank in it, and its top users in rank
 * order with the user's own line highlighted. A user outside the top users gets a line of their
 * own at the end, unless the category hides it.
 */
public class LeaderboardRecyclerAdapter extends RecyclerView.Adapter<LeaderboardRecyclerAdapter.CategoryHolder> {
    private final List<Leaderboard.Category> mCategories;
    private final Context mContext;

    static class CategoryHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView rank;
        final LinearLayout users;

        CategoryHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.category_title);
            rank = (TextView) itemView.findViewById(R.id.category_rank);
            users = (LinearLayout) itemView.findViewById(R.id.category_users);
        }
    }

    public LeaderboardRecyclerAdapter(List<Leaderboard.Category> categories, Context context) {
        mCategories = categories;
        mContext = context;
    }

    @Override
    public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CategoryHolder(LayoutInflater.from(mContext).inflate(R.layout.leaderboard_category_item, parent, false));
    }

    @Override
    public void onBindViewHolder(CategoryHolder holder, int position) {
        Leaderboard.Category category = mCategories.get(position);
        holder.title.setText(category.title);

        Leaderboard.UserRank userRank = category.userRank;
        if (userRank != null && userRank.rank != null) {
            holder.rank.setVisibility(View.VISIBLE);
            if (Boolean.TRUE.equals(category.displayCount) && category.count != null) {
                holder.rank.setText(mContext.getString(R.string.leaderboard_rank_of, userRank.rank, category.count));
            } else {
                holder.rank.setText(mContext.getString(R.string.leaderboard_rank, userRank.rank));
            }
        } else {
            holder.rank.setVisibility(View.GONE);
        }

        LayoutInflater inflater = LayoutInflater.from(mContext);
        holder.users.removeAllViews();
        for (Leaderboard.UserRank row : getRows(category)) {
            View line = inflater.inflate(R.layout.leaderboard_user_row, holder.users, false);
            TextView rank = (TextView) line.findViewById(R.id.user_rank);
            TextView name = (TextView) line.findViewById(R.id.user_name);
            TextView score = (TextView) line.findViewById(R.id.user_score);
            rank.setText(row.rank != null ? String.format(Locale.getDefault(), "%d", row.rank) : "");
            name.setText(row.name);
            score.setText(row.score != null ? String.format(Locale.getDefault(), "%.0f", row.score) : "");
            if (isUser(row, category)) {
                line.setBackgroundColor(ContextCompat.getColor(mContext, R.color.leaderboard_user_highlight));
                name.setTypeface(name.getTypeface(), Typeface.BOLD);
            }
            holder.users.addView(line);
        }
    }

    @Override
    public int getItemCount() {
        return mCategories.size();
    }

    /**
     * The top users by rank (unranked last), then the user when not among them.
     */
    static List<Leaderboard.UserRank> getRows(Leaderboard.Category category) {
        List<Leaderboard.UserRank> rows = new ArrayList<>();
        if (category.topUsers != null) {
            rows.addAll(category.topUsers);
        }
        Collections.sort(rows, new Comparator<Leaderboard.UserRank>() {
            @Override
            public int compare(Leaderboard.UserRank a, Leaderboard.UserRank b) {
                int ra = a.rank != null ? a.rank : Integer.MAX_VALUE;
                int rb = b.rank != null ? b.rank : Integer.MAX_VALUE;
                return ra < rb ? -1 : (ra == rb ? 0 : 1);
            }
        });
        boolean userListed = false;
        for (Leaderboard.UserRank row : rows) {
            userListed |= isUser(row, category);
        }
        if (!userListed && category.userRank != null && category.userRank.rank != null
                && !Boolean.TRUE.equals(category.hideUserExpansion)) {
            rows.add(category.userRank);
        }
        return rows;
    }

    /**
     * A top user is the user when the server marks it so, or when it has the user's rank and name.
     */
    static boolean isUser(Leaderboard.UserRank row, Leaderboard.Category category) {
        if (row == category.userRank) {
            return true;
        }
        if (row instanceof Leaderboard.TopUser && ((Leaderboard.TopUser) row).isYou != null) {
            return ((Leaderboard.TopUser) row).isYou;
        }
        Leaderboard.UserRank user = category.userRank;
        return user != null && user.rank != null && user.rank.equals(row.rank)
                && user.name != null && user.name.equals(row.name);
    }
}
