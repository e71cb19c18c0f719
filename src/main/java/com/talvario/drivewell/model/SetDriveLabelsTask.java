package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.model.types.TripLabel;
import com.talvario.drivewell.model.types.TripLabelsResponse;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Sends the labels changed on this device; once the server has them they are no longer dirty.
 * With nothing changed, no request is made.
 */
class SetDriveLabelsTask extends AppServerAsyncTask<TripLabelsResponse, TripLabelsResponse> {
    static final String TAG = "SetDriveLabelsTask";

    private List<TripLabel> mSent;

    SetDriveLabelsTask(QueuedNetworkCallback<TripLabelsResponse> callback, Model model) {
        super(HttpMethod.POST, PATH_SET_DRIVE_LABELS, null, new TypeToken<TripLabelsResponse>() {}.getType(),
                new TypeToken<TripLabelsResponse>() {}.getType(), callback, TAG, model);
    }

    @Override
    protected void doInBackgroundStartCallback() {
        mSent = mModel.getTripManager().getChangedDriveLabels();
        if (mSent == null || mSent.isEmpty()) {
            mIsActive = false;
            return;
        }
        mPostData = new TripLabelsResponse(mSent);
    }

    @Override
    protected void doInBackgroundEndCallback(TripLabelsResponse result) {
        if (result.isSuccess) {
            mModel.getTripManager().clearChangedDriveLabels(mSent);
        }
    }
}
