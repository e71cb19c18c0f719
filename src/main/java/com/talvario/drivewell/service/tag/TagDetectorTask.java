package com.talvario.drivewell.service.tag;

import android.content.Context;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.service.appserver.AppServerTask;
import com.google.gson.reflect.TypeToken;

import java.util.HashSet;
import java.util.List;

/**
 * Sync step of the tag detector: fetches the tags this user may connect to and hands them to
 * TagStatusManager as its whitelist. An empty list clears it, so every tag is accepted again.
 */
public class TagDetectorTask extends AppServerTask<Object, TagDetectorTask.TagWhitelistResponse> {
    private static final String TAG = "TagDetectorTask";

    public static class TagWhitelistResponse {
        List<String> tagMacAddresses;
    }

    public TagDetectorTask(Context context) {
        super(context, null, null, new TypeToken<TagWhitelistResponse>() {}.getType());
    }

    @Override
    public String getPath() {
        return "/mobile/v3/get_tag_whitelist";
    }

    @Override
    public NetworkResultStatus handleResult(TagWhitelistResponse response) {
        if (response == null) {
            return NetworkResultStatus.LOCAL_FAILURE;
        }
        TagStatusManager.get(getContext()).setTagWhitelist(
                response.tagMacAddresses == null ? null : new HashSet<>(response.tagMacAddresses));
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    public void handleNetworkError(int statusCode) {
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
