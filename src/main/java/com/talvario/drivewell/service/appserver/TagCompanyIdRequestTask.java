package com.talvario.drivewell.service.appserver;

import android.content.Context;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.TagCompanyIdResponse;
import com.google.gson.reflect.TypeToken;

/**
 * Asks the app server for the company id of the tag with the given MAC address.
 */
public class TagCompanyIdRequestTask extends AppServerTask<Object, TagCompanyIdResponse> {

    public TagCompanyIdRequestTask(Context context, String mac) {
        super(context, null, null, new TypeToken<TagCompanyIdResponse>() {}.getType());
        addParameter("mac", mac);
    }

    @Override
    public String getPath() {
        return "/mobile/v3/get_tag_company_id";
    }

    @Override
    public NetworkResultStatus handleResult(TagCompanyIdResponse response) {
        return response != null ? NetworkResultStatus.SUCCESS : NetworkResultStatus.LOCAL_FAILURE;
    }

    @Override
    public void handleNetworkError(int statusCode) {
    }

    @Override
    public String getTag() {
        return "TagCompanyIdRequestTask";
    }
}
