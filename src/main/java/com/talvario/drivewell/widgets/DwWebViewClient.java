package com.talvario.drivewell.widgets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvario.drivewell.service.CLog;

/**
 * Keeps the app's own pages (assets, inline data) in the web view and opens links that leave them
 * (web, mail, phone) in the app that handles them.
 */
public class DwWebViewClient extends WebViewClient {
    private static final String TAG = "DwWebViewClient";

    protected final Activity mActivity;

    public DwWebViewClient(Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String scheme = Uri.parse(url).getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme) && !"mailto".equals(scheme) && !"tel".equals(scheme)) {
            return false;
        }
        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            CLog.w(TAG, "no app for " + url);
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        CLog.v(TAG, "onPageFinished");
    }
}
