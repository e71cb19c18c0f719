package com.talvario.drivewell.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.service.CLog;

/**
 * Asks the user to rate the app; "rate now" opens the app's page in the store.
 */
public class RatingDialog extends DialogFragment {
    public static final String TAG = "RatingDialog";

    public static RatingDialog newInstance(DwApp activity) {
        return new RatingDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rate_app_title)
                .setMessage(R.string.rate_app_body)
                .setPositiveButton(R.string.rate_app_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri page = Uri.parse("market://details?id=" + getActivity().getPackageName());
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, page));
                        } catch (ActivityNotFoundException e) {
                            CLog.w(TAG, "no store app: " + e.getMessage());
                        }
                    }
                })
                .setNegativeButton(R.string.rate_app_later, null)
                .create();
    }
}
