/*
 * A model that owns one MarketingManager, hands it start and stop after the base class's own
 * handling, and returns it from getMarketing.
 */
package com.talvario.drivewell.model;

import android.content.Context;

public class FetchTargetViewContentsModel extends SimpleModel {
    private static final String TAG = "FetchTargetViewContentsModel";

    final MarketingManager mMarketingManager = new MarketingManager(this);

    public FetchTargetViewContentsModel(Context context) {
        super(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        mMarketingManager.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mMarketingManager.onStop();
    }

    @Override
    public MarketingManager getMarketing() {
        return mMarketingManager;
    }
}
