package com.talvario.drivewell.adapters;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.Leaderboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LeaderboardRecyclerAdapterTest {

    private static Leaderboard.TopUser top(int rank, String name, Boolean isYou) {
        Leaderboard.TopUser user = new Leaderboard.TopUser(rank, name, 90f - rank, 10f, null, null, rank);
        user.isYou = isYou;
        return user;
    }

    /**
     * Lines of the bound category as "rank name", with a * for each highlighted one.
     */
    private static List<String> bind(Leaderboard.Category category) {
        Application app = RuntimeEnvironment.getApplication();
        LeaderboardRecyclerAdapter adapter = new LeaderboardRecyclerAdapter(Arrays.asList(category), app);
        LeaderboardRecyclerAdapter.CategoryHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(holder, 0);
        int highlight = ContextCompat.getColor(app, R.color.leaderboard_user_highlight);
        List<String> lines = new ArrayList<>();
        LinearLayout users = (LinearLayout) holder.itemView.findViewById(R.id.category_users);
        for (int i = 0; i < users.getChildCount(); i++) {
            View line = users.getChildAt(i);
            boolean marked = line.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) line.getBackground()).getColor() == highlight;
            lines.add(((TextView) line.findViewById(R.id.user_rank)).getText() + " "
                    + ((TextView) line.findViewById(R.id.user_name)).getText() + (marked ? "*" : ""));
        }
        return lines;
    }

    @Test
    public void topUsersShowInRankOrderWithTheUserHighlighted() {
        Leaderboard.UserRank me = new Leaderboard.UserRank(7, "Me", 70f, 5f, null);
        Leaderboard.Category outside = new Leaderboard.Category("Overall", 25, me,
                new ArrayList<Leaderboard.TopUser>(Arrays.asList(top(3, "C", false), top(1, "A", false), top(2, "B", false))));
        assertEquals(Arrays.asList("1 A", "2 B", "3 C", "7 Me*"), bind(outside));

        Leaderboard.Category among = new Leaderboard.Category("Friends", 3, new Leaderboard.UserRank(2, "Me", 80f, 5f, null),
                new ArrayList<Leaderboard.TopUser>(Arrays.asList(top(2, "Me", true), top(1, "A", false))));
        assertEquals(Arrays.asList("1 A", "2 Me*"), bind(among));

        outside.hideUserExpansion = true;
        assertEquals(Arrays.asList("1 A", "2 B", "3 C"), bind(outside));
    }
}
