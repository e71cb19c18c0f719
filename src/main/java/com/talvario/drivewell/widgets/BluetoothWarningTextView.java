/*
 * A clickable text view with a fixed Bluetooth warning. It is shown when the active drive detector
 * is TAG and TagConstants.canBtScan reports false, and hidden otherwise. refresh posts this check
 * to the app handler about a second later. The check returns without changing visibility when the
 * model or its configuration is missing or the app is in the background. A click asks the system
 * to turn Bluetooth on.
 */
package com.talvario.drivewell.widgets;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.TagConstants;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.service.CLog;

public class BluetoothWarningTextView extends AppCompatTextView implements View.OnClickListener {
    public static final String TAG = "BTLETextView";
    final DwApp mActivity;

    public BluetoothWarningTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        mActivity = (DwApp) context;
        setText(Html.fromHtml(context.getString(R.string.dashBluetoothWarning)));
        CLog.v(TAG, "ctor");
    }


    public void refresh() {
        // Each call posts a new task, so repeated refreshes each run their own check about 1000 ms
        // later.
        mActivity.getHandler().postDelayed(new DisplayTask(), 1000);
    }

    class DisplayTask implements Runnable {

        @Override
        public void run() {
            checkBt();
        }
    }

    @TargetApi(18)
    private void checkBt() {
        if (mActivity.getModel() == null || mActivity.getModel().getConfiguration() == null) {
            return;
        }

        if (!mActivity.isForeground()) {
            return;
        }

        // warn only when the tag drive detector is active and Bluetooth cannot scan
        boolean bad = mActivity.getModel().getConfiguration().getActiveDriveDetector()==DriveDetectorType.TAG;
        if (bad) {
            if (TagConstants.canBtScan(mActivity)) {
                bad = false;
            }
        }
        setVisibility(bad?VISIBLE:GONE);
        CLog.v(TAG, "refresh "+bad);
    }

    @Override
    public void onClick(View v) {
        CLog.v(TAG, "onClick");
        // ACTION_REQUEST_ENABLE brings up the system prompt to enable Bluetooth.
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        mActivity.startActivity(intent);
    }
}
