package com.talvario.drivewell.model.push;

import android.annotation.TargetApi;

import com.talvario.drivewell.model.FetchTargetViewContentsModel;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.types.TargetViewContentsResponse;
import com.squareup.otto.Subscribe;

/**
 * Job that fetches fresh target view contents after a push announced them: the small model's
 * start pulls them, and the answer ends the job.
 */
@TargetApi(21)
public class TargetViewSync extends PushSync {

    @Override
    Model getModel() {
        return new FetchTargetViewContentsModel(this);
    }

    @Override
    Object getSubscriber() {
        return new Object() {
            @Subscribe
            public void onTargetViewContentsResponse(TargetViewContentsResponse response) {
                endJob();
            }
        };
    }
}
