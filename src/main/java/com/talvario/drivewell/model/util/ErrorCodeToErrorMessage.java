package com.talvario.drivewell.model.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.service.CLog;

/**
 * Turns a failed app-server answer into text for the user: the string array entry at the
 * server's error code, else the server's own message; a call that got no answer gets the
 * network-error text.
 */
public class ErrorCodeToErrorMessage<T extends AppServerResponse> {
    private final String mTag;

    public ErrorCodeToErrorMessage(String tag) {
        mTag = tag;
    }

    private static String entry(Context context, int arrayRes, int index) {
        String[] strings = context.getResources().getStringArray(arrayRes);
        if (index >= 0 && index < strings.length && strings[index] != null && !strings[index].isEmpty()) {
            return strings[index];
        }
        return null;
    }

    private static int errorKey(AppServerResponse response) {
        if (response.errorResult == null || response.errorResult.errorCode == null) {
            return -1;
        }
        return response.errorResult.errorCode.getKey();
    }

    public String getErrorMessage(Context context, T response, int errorStringsRes, int networkErrorBodyRes) {
        if (response.errorResult == null) {
            return context.getString(networkErrorBodyRes);
        }
        String text = entry(context, errorStringsRes, errorKey(response));
        if (text == null) {
            text = response.errorResult.errorMessage != null ? response.errorResult.errorMessage
                    : context.getString(networkErrorBodyRes);
        }
        return text;
    }

    /**
     * Fills and shows an inline error box. The title comes from the title array at the error
     * code, else its first entry.
     */
    public void showError(Context context, T response, View errorLayout, TextView header, TextView message,
                          int errorStringsRes, int networkErrorBodyRes, int errorTitlesRes) {
        String text = getErrorMessage(context, response, errorStringsRes, networkErrorBodyRes);
        String title = entry(context, errorTitlesRes, errorKey(response));
        if (title == null) {
            title = entry(context, errorTitlesRes, 0);
        }
        CLog.i(mTag, "error shown: " + text + " (" + response + ")");
        if (header != null) {
            header.setText(title);
        }
        message.setText(text);
        errorLayout.setVisibility(View.VISIBLE);
    }

    public void showErrorInDialog(Context context, T response, int errorStringsRes, int okRes, int titleRes,
                                  int networkErrorBodyRes) {
        String text = getErrorMessage(context, response, errorStringsRes, networkErrorBodyRes);
        CLog.i(mTag, "error dialog: " + text + " (" + response + ")");
        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(text)
                .setPositiveButton(okRes, null)
                .show();
    }
}
