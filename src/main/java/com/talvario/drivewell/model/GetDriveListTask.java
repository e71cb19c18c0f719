package com.talvario.drivewell.model;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.model.types.TripListChange;
import com.talvario.drivewell.model.types.TripListResponse;
import com.google.gson.reflect.TypeToken;

/**
 * Pulls the trip list from the app server into the trips table. The last sequence number seen
 * is sent, so the server can answer with what changed since; a change posts
 * TripListChange.REMOTE. Then the map data of new completed trips is fetched and their places
 * resolved.
 */
class GetDriveListTask extends AppServerAsyncTask<Void, TripListResponse> {
    static final String TAG = "GetDriveListTask";
    private static final String SEQUENCE_KEY = "com.talvario.drivewell.DRIVE_LIST_SEQUENCE_NUMBER";

    final Delay mDelay;

    GetDriveListTask(Delay delay, QueuedNetworkCallback<TripListResponse> callback, Model model) {
        super(HttpMethod.GET, PATH_GET_DRIVE_LIST, null, null, new TypeToken<TripListResponse>() {}.getType(),
                callback, TAG, model);
        mDelay = delay;
    }

    @Override
    protected void doInBackgroundStartCallback() {
        addParameter("sequence_number", String.valueOf(getSequenceNumber(SEQUENCE_KEY)));
    }

    @Override
    protected void doInBackgroundEndCallback(TripListResponse result) {
        if (!result.isSuccess) {
            return;
        }
        TripManager tripManager = mModel.getTripManager();
        if (result.policyEffectiveDate != null) {
            tripManager.setPolicyEffectiveDate(result.policyEffectiveDate);
        }
        boolean changed = tripManager.recordDriveList(result.drives, result.sequenceNumber, result.mode);
        setSequenceNumber(SEQUENCE_KEY, result.sequenceNumber);
        if (tripManager.isS3DownloadRequired()) {
            tripManager.getDownloadManager().download();
        }
        // the places are stored before the list is shown again
        tripManager.getGeocodeManager().update();
        if (changed) {
            BusProvider.getInstance().post(TripListChange.REMOTE);
        }
    }
}
