package com.talvario.drivewell.service.appserver;

import android.content.Context;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.service.types.LiveTracking;
import com.google.gson.reflect.TypeToken;

/**
 * POSTs a live-tracking location of the user or of a tag's vehicle to the app server.
 */
public class LocationPostRequest extends AppServerTask<LiveTracking, Object> {

    public LocationPostRequest(Context context, LiveTracking location) {
        super(context, location, new TypeToken<LiveTracking>() {}.getType(), null);
    }

    @Override
    public String getPath() {
        return "/mobile/v3/post_location";
    }

    @Override
    public NetworkResultStatus handleResult(Object status) {
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    public void handleNetworkError(int statusCode) {
    }

    @Override
    public String getTag() {
        return "LocationPostRequest";
    }
}
