package com.talvario.drivewell.service.appserver;

import android.content.Context;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.service.types.TagConnectionRequest;
import com.talvario.drivewell.service.types.TagConnectionResponse;
import com.google.gson.reflect.TypeToken;

/**
 * Registers a tag connection with the app server. The response carries the tag's instructions,
 * session key, firmware and the log chunks the server still misses.
 */
public class TagConnectionRequestTask extends AppServerTask<TagConnectionRequest, TagConnectionResponse> {

    public TagConnectionRequestTask(Context context, TagConnectionRequest request) {
        super(context, request, new TypeToken<TagConnectionRequest>() {}.getType(),
                new TypeToken<TagConnectionResponse>() {}.getType());
    }

    @Override
    public String getPath() {
        return "/mobile/v3/register_tag_connection";
    }

    @Override
    public NetworkResultStatus handleResult(TagConnectionResponse response) {
        // An empty reply leaves the caller nothing to apply.
        return response != null ? NetworkResultStatus.SUCCESS : NetworkResultStatus.LOCAL_FAILURE;
    }

    @Override
    public void handleNetworkError(int statusCode) {
    }

    @Override
    public String getTag() {
        return "TagConnectionRequestTask";
    }
}
