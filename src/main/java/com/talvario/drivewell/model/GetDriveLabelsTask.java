package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.model.types.TripLabelsResponse;
import com.google.gson.reflect.TypeToken;

/**
 * Pulls the user's trip labels from the app server into the drive_labels table.
 */
class GetDriveLabelsTask extends AppServerAsyncTask<Void, TripLabelsResponse> {
    static final String TAG = "GetDriveLabelsTask";

    GetDriveLabelsTask(QueuedNetworkCallback<TripLabelsResponse> callback, Model model) {
        super(HttpMethod.GET, PATH_GET_DRIVE_LABELS, null, null, new TypeToken<TripLabelsResponse>() {}.getType(),
                callback, TAG, model);
    }

    @Override
    protected void doInBackgroundEndCallback(TripLabelsResponse result) {
        if (result.isSuccess && result.labels != null) {
            mModel.getTripManager().recordDriveLabels(result.labels);
        }
    }
}
