package com.talvario.drivewell.service.config;

import android.content.Context;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.service.appserver.AppServerTask;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * Fetches the server configuration: a flat map of configuration keys to values.
 */
public class ConfigRequest extends AppServerTask<Object, HashMap<String, String>> {

    public ConfigRequest(Context context) {
        super(context, null, null, new TypeToken<HashMap<String, String>>() {}.getType());
    }

    @Override
    public String getPath() {
        return "/mobile/v3/get_config";
    }

    @Override
    public NetworkResultStatus handleResult(HashMap<String, String> config) {
        return config != null ? NetworkResultStatus.SUCCESS : NetworkResultStatus.LOCAL_FAILURE;
    }

    @Override
    public void handleNetworkError(int statusCode) {
    }

    @Override
    public String getTag() {
        return "ConfigRequest";
    }
}
