package com.talvario.drivewell.service.appserver;

import android.content.Context;

import com.talvario.drivewell.common.AwsTokens;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.service.CLog;
import com.google.gson.reflect.TypeToken;

/**
 * Fetches temporary AWS credentials from the app server and caches them in AwsTokens.
 */
public class AppServerAwsTokensTask extends AppServerTask<Object, AwsTokens> {
    private static final String TAG = "AppServerAwsTokensTask";

    public AppServerAwsTokensTask(Context context) {
        super(context, null, null, new TypeToken<AwsTokens>() {}.getType());
    }

    @Override
    public String getPath() {
        return "/mobile/v3/get_aws_tokens";
    }

    @Override
    public NetworkResultStatus handleResult(AwsTokens tokens) {
        if (tokens == null || tokens.accessKey == null || tokens.secretKey == null) {
            CLog.w(TAG, "no tokens in response");
            return NetworkResultStatus.LOCAL_FAILURE;
        }
        AwsTokens.set(new AwsTokens(tokens.accessKey, tokens.expiration, tokens.secretKey, tokens.sessionToken));
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    public void handleNetworkError(int statusCode) {
        // rejected credentials are of no further use
        AwsTokens.invalidate();
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
