package com.talvario.drivewell.adapters;

import android.content.Context;
import android.view.View;
import android.widget.RatingBar;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.ProcessedTripSummary;

/**
 * The score breakdown of a trip: the stars of each scored category, in the rows of the
 * score_breakdown layout.
 */
public class ScoreBreakdownAdapter {
    private final ProcessedTripSummary mTrip;

    public ScoreBreakdownAdapter(Context context, ProcessedTripSummary trip) {
        mTrip = trip;
    }

    /**
     * Sets the stars in the rows that the view holds; rows it lacks are skipped.
     */
    public void fillViews(View view) {
        if (view == null) {
            return;
        }
        setRating(view, R.id.breakdown_accel, mTrip.starRatingAccel);
        setRating(view, R.id.breakdown_brake, mTrip.starRatingBrake);
        setRating(view, R.id.breakdown_turn, mTrip.starRatingTurn);
        setRating(view, R.id.breakdown_speeding, mTrip.starRatingSpeeding);
        setRating(view, R.id.breakdown_phone, mTrip.starRatingPhoneMotion);
    }

    private void setRating(View view, int id, float stars) {
        RatingBar bar = (RatingBar) view.findViewById(id);
        if (bar != null) {
            bar.setRating(stars);
        }
    }
}
