package com.talvario.drivewell.service.appserver;

import android.content.Context;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.service.types.SvrAlert;
import com.google.gson.reflect.TypeToken;

/**
 * POSTs the sighting of a stolen-vehicle-recovery tag to the app server.
 */
public class SvrAlertRequest extends AppServerTask<SvrAlert, Object> {

    public SvrAlertRequest(Context context, SvrAlert alert) {
        super(context, alert, new TypeToken<SvrAlert>() {}.getType(), null);
    }

    @Override
    public String getPath() {
        return "/mobile/v3/svr_alert";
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
        return "SvrAlertRequest";
    }
}
