/*
 * A clickable text view that warns about low battery or power-save mode. refresh runs a background
 * task that checks both conditions; back on the main thread, and only while the app is in the
 * foreground, it shows the low-battery text if both hold, otherwise the power-save text. A click
 * opens the battery-saver settings only when power save is on and the battery is reported fit to
 * record a drive, which is exactly when the power-save text is the one shown.
 */
package com.talvario.drivewell.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.common.BatteryReader;
import com.talvario.drivewell.service.CLog;

public class BatteryWarningTextView extends AppCompatTextView implements View.OnClickListener {
    public static final String TAG = "BatteryWarningTextView";
    final DwApp mActivity;

    public BatteryWarningTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        // The view must be inflated in a DwApp activity; any other context throws
        // ClassCastException here.
        mActivity = (DwApp) context;
    }

    public void refresh() {
        // Running on the shared thread pool keeps this task from waiting behind other AsyncTasks
        // on the default serial executor.
        new RefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class RefreshTask extends AsyncTask<Void, Void, Void> {
        boolean lowBattery = false;
        boolean powerSaveEnabled = false;

        @Override
        protected Void doInBackground(Void... params) {
            if (checkPowerSaveEnabled()) {
                powerSaveEnabled = true;
            }
            if (!BatteryReader.isBatteryOkToRecordDrive(mActivity.getModel().getContext())){
                lowBattery = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // The app may have left the foreground during the background work, so this is checked
            // again before the view is touched.
            if (!mActivity.isForeground()) {
                return;
            }
            // Low battery takes precedence when both conditions hold.
            if (lowBattery){
                setText(Html.fromHtml(mActivity.getString(R.string.dashLowBatteryWarning)));
                setVisibility(View.VISIBLE);
            }
            else if (powerSaveEnabled){
                setText(Html.fromHtml(mActivity.getString(R.string.dashPowerSaveWarning)));
                setVisibility(View.VISIBLE);
            }
        }
    }


    private boolean checkPowerSaveEnabled() {
        // isPowerSaveMode exists from API 21 (Lollipop), so older devices report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        if (mActivity.getModel() == null || mActivity.getModel().getConfiguration() == null) {
            return false;
        }

        if (!mActivity.isForeground()) {
            return false;
        }

        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            return pm.isPowerSaveMode();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        CLog.v(TAG, "onClick");
        // Settings open only for the power-save case; the click is ignored when power save is off
        // or the battery is low.
        if (!checkPowerSaveEnabled() || !BatteryReader.isBatteryOkToRecordDrive(mActivity.getModel().getContext()))
            return;

        Intent intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
        mActivity.startActivity(intent);
    }
}
