package com.talvario.drivewell.datamodel.sync;

import android.content.Context;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.datamodel.types.DeviceSettingsRequest;
import com.talvario.drivewell.datamodel.types.DeviceSettingsResponse;
import com.talvario.drivewell.service.appserver.AppServerTask;
import com.google.gson.reflect.TypeToken;

/**
 * Reports the device's settings (push token, permissions, recording state) to the app server.
 */
public class DeviceSettingsTask extends AppServerTask<DeviceSettingsRequest, DeviceSettingsResponse> {
    public DeviceSettingsTask(Context context, DeviceSettingsRequest request) {
        super(context, request, new TypeToken<DeviceSettingsRequest>() {}.getType(),
                new TypeToken<DeviceSettingsResponse>() {}.getType());
    }

    @Override
    public String getPath() {
        return "/mobile/v3/set_device_settings";
    }

    @Override
    public NetworkResultStatus handleResult(DeviceSettingsResponse response) {
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    public void handleNetworkError(int statusCode) {
    }

    @Override
    public String getTag() {
        return "DeviceSettingsTask";
    }
}
