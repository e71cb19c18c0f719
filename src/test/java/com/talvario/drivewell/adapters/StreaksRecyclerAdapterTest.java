package com.talvario.drivewell.adapters;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.ScoreHistory;
import com.talvario.drivewell.model.types.Streak;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "en")
public class StreaksRecyclerAdapterTest {

    private static View bind(Streak streak, boolean cardMode, boolean useMiles) {
        Application app = RuntimeEnvironment.getApplication();
        StreaksRecyclerAdapter adapter = new StreaksRecyclerAdapter(new ArrayList<>(Arrays.asList(streak)), app, cardMode, useMiles);
        StreaksRecyclerAdapter.StreakHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(holder, 0);
        return holder.itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The run in the user's unit; the best run only off the dashboard card.
     */
    @Test
    public void streakShowsCurrentRunAndBestOnlyOffTheCard() {
        Streak streak = new Streak();
        streak.handle = ScoreHistory.Handle.SPEEDING;
        streak.current = new Streak.CurrentStreak();
        streak.current.tripCount = 4;
        streak.current.distanceKm = 10f;
        streak.best = new Streak.BestStreak();
        streak.best.tripCount = 1;
        streak.best.distanceKm = 100f;

        View full = bind(streak, false, true);
        assertEquals("Speeding", text(full, R.id.streak_title));
        assertEquals("4 trips · 6.2 mi", text(full, R.id.streak_current));
        assertEquals("Best: 1 trip · 62.1 mi", text(full, R.id.streak_best));
        assertEquals(View.VISIBLE, full.findViewById(R.id.streak_best).getVisibility());

        View card = bind(streak, true, false);
        assertEquals("4 trips · 10.0 km", text(card, R.id.streak_current));
        assertEquals(View.GONE, card.findViewById(R.id.streak_best).getVisibility());
    }
}
