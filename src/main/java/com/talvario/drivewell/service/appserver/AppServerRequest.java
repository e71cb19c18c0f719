package com.talvario.drivewell.service.appserver;

import android.content.Context;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.service.types.ImpactAlert;
import com.google.gson.reflect.TypeToken;

/**
 * POSTs an impact alert to the app server. The reply carries nothing the caller reads.
 */
public class AppServerRequest extends AppServerTask<ImpactAlert, Object> {

    public AppServerRequest(Context context, ImpactAlert alert) {
        super(context, alert, new TypeToken<ImpactAlert>() {}.getType(), null);
    }

    @Override
    public String getPath() {
        return "/mobile/v3/impact_alert";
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
        return "AppServerRequest";
    }
}
