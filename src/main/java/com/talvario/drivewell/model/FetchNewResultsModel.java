package com.talvario.drivewell.model;

import android.content.Context;

/**
 * The model a background job runs to fetch new trip results: only the trip manager, whose start
 * pulls the trip list when the user is authenticated.
 */
public class FetchNewResultsModel extends SimpleModel {

    final TripManager mTripManager = new TripManager(this);

    public FetchNewResultsModel(Context context) {
        super(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        mTripManager.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mTripManager.onStop();
    }

    @Override
    public TripManager getTripManager() {
        return mTripManager;
    }
}
