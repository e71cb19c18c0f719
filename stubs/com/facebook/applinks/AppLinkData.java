// Stand-in for the Facebook SDK (com.facebook), a sign-in and social service: plain.
// Deferred app links come from Facebook's install attribution, which no device here has: the
// lookup answers that there is no link.
package com.facebook.applinks;

import android.content.Context;
import android.os.Bundle;

public class AppLinkData {
    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private final Bundle mRefererData;

    private AppLinkData(Bundle refererData) {
        mRefererData = refererData;
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        completionHandler.onDeferredAppLinkDataFetched(null);
    }

    public Bundle getRefererData() {
        return mRefererData;
    }
}
