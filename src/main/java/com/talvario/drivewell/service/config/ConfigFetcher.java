/*
 * Decides when the server configuration should be fetched again, fetches it, and applies it only
 * when the raw response body differs from the cached copy. fetch() runs the request, records
 * attempt and success times in the shared prefs, and on success checks and caches the body under
 * the instance lock before installing the parsed response. It then schedules a Bluetooth scan
 * update and sends a local CONFIGURATION_CHANGED broadcast. shouldRefresh() reads the flag and
 * timestamp that fetch() writes, onDeviceRestart() clears that flag, and onAuthStateChange() drops
 * the cached body so the next successful fetch counts as a change.
 */
package com.talvario.drivewell.service.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.btscan.BtScanManager;

import java.util.concurrent.TimeUnit;

public class ConfigFetcher
{
    private static final String TAG = "ConfigFetcher";

    /**
     * Separate prefs file that holds only the last raw config body, so clearing it leaves the
     * shared prefs untouched.
     */
    private static final String CONFIG_PREFS_FILE = "cmt_sdk_cached_config";
    private static final String RAW_CONFIG_JSON = "RAW_CONFIG_JSON";

    /**
     * Written on every successful fetch and removed on device restart; while it is absent
     * shouldRefresh() returns true.
     */
    private static final String RESTART_FLAG = "RESTART_FLAG";

    private static ConfigFetcher sConfigFetcher;

    private final Context mContext;

    private ConfigFetcher(Context context) {
        // The application context is kept so the process-wide singleton does not hold on to an
        // activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized ConfigFetcher get(@NonNull Context context) {
        if (sConfigFetcher == null) {
            sConfigFetcher = new ConfigFetcher(context);
        }
        return sConfigFetcher;
    }

    public FetchResult fetch() {
        ConfigRequest configRequest = new ConfigRequest(mContext);
        NetworkResultStatus requestStatus = configRequest.makeRequest();
        long fetchTimeMs = System.currentTimeMillis();
        // A single editor collects the attempt time and any success values, and the finally block
        // applies it on every return path.
        SharedPreferences.Editor ed = Sp.get(mContext).edit();
        ed.putLong("configuration_fetch_last_attempt_ms", fetchTimeMs);
        try{
            if (requestStatus == NetworkResultStatus.SUCCESS) {
                boolean changed;
                // The compare-and-store of the raw body and the configuration install happen
                // together under the lock, so two concurrent fetches cannot both see the same body
                // as new.
                synchronized (this) {
                    changed = isChanged(configRequest.getRawBody());
                    if (changed) {
                        AppConfiguration appConfiguration = AppConfiguration.getConfiguration();
                        appConfiguration.setServerConfiguration(configRequest.getResponse());
                    }
                }

                // The scan update and the broadcast run outside the lock.
                if (changed) {
                    CLog.i(TAG, "broadcasting ACTION_CONFIGURATION_CHANGED");
                    BtScanManager.getInstance(mContext).scheduleUpdate();
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.talvario.action.CONFIGURATION_CHANGED"));
                }

                ed.putBoolean(RESTART_FLAG, true);
                ed.putLong("configuration_fetch_last_ms", fetchTimeMs);

                return new FetchResult(false, changed);
            } else if (configRequest.getCode() >= 400 && configRequest.getCode() < 500) {
                CLog.w(TAG, "server rejected get_config code=" + configRequest.getCode());
            } else {
                // Codes outside 400–499 return true as the first result value, while 4xx codes
                // fall through to a false first value below.
                return new FetchResult(true, null);
            }

            return new FetchResult(false, null);
        } finally {
            ed.apply();
        }
    }

    private boolean isChanged(String rawResponse) {
        SharedPreferences config = mContext.getSharedPreferences(CONFIG_PREFS_FILE, Context.MODE_PRIVATE);
        String prevRawResponse = config.getString(RAW_CONFIG_JSON, null);

        // A null body counts as unchanged and is not cached, so the previous cached body stays in
        // place.
        if (rawResponse == null) {
            CLog.e(TAG, "received empty config");
            return false;
        } else if (prevRawResponse != null && prevRawResponse.equals(rawResponse)) {
            return false;
        }
        // The new body is cached before returning true, so the same body on the next fetch
        // compares equal and returns false.
        config.edit().putString(RAW_CONFIG_JSON, rawResponse).apply();
        return true;
    }

    public void onDeviceRestart() {
        Sp.get(mContext).edit().remove(RESTART_FLAG).apply();
    }

    public void onAuthStateChange() {
        mContext.getSharedPreferences(CONFIG_PREFS_FILE, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
    }

    public boolean shouldRefresh() {
        // 3 hours is 10,800,000 ms, so a last success 10,800,001 ms ago forces a refresh. Math.abs
        // also treats a clock set far backwards as stale.
        return !Sp.get(mContext).contains(RESTART_FLAG) ||
                Math.abs(System.currentTimeMillis()- Sp.get(mContext).getLong("configuration_fetch_last_ms", 0)) > TimeUnit.HOURS.toMillis(3);
    }

}
