package com.talvario.drivewell.service.clog;

import android.content.Context;

import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.ConnectionManager;
import com.talvario.drivewell.service.aws.UploadHttpConnector;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads the rotated device log files (CLog) to the log server, oldest first, one upload at a
 * time on its own thread. A file is deleted once the server has it.
 */
public class ClogUploader {
    private static final String TAG = "ClogUploader";

    private static ClogUploader sInstance;

    private final Context mContext;
    private boolean mUploading;

    private ClogUploader(Context context) {
        mContext = context.getApplicationContext();
        CLog.init(mContext);
    }

    public static synchronized ClogUploader get(Context context) {
        if (sInstance == null) {
            sInstance = new ClogUploader(context);
        }
        return sInstance;
    }

    /**
     * @return the number of log files waiting for upload
     */
    public int getState() {
        return CLog.getRotatedLogs().length;
    }

    /**
     * Uploads the waiting logs in the background; the callback is told whether some are left.
     * A call while an upload runs reports that logs are left.
     */
    public void upload(final ClogUploadCallback callback) {
        synchronized (this) {
            if (mUploading) {
                callback.finished(true);
                return;
            }
            mUploading = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean needsReschedule = true;
                try {
                    needsReschedule = uploadNow();
                } finally {
                    synchronized (ClogUploader.this) {
                        mUploading = false;
                    }
                    callback.finished(needsReschedule);
                }
            }
        }, TAG).start();
    }

    /**
     * @return true while logs are left to upload
     */
    boolean uploadNow() {
        File[] logs = CLog.getRotatedLogs();
        if (logs.length == 0) {
            return false;
        }
        AppConfiguration config = AppConfiguration.getConfiguration(mContext);
        if (!config.isAuthenticated() || !ConnectionManager.get(mContext).isNetworkAvailable()) {
            return true;
        }
        for (File log : logs) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(config.getLogUploadUrl() + "/upload?filename=" + URLEncoder.encode(log.getName(), "UTF-8")
                        + "&deviceid=" + URLEncoder.encode(config.getDeviceID(), "UTF-8")
                        + "&userid=" + config.getUserID());
                conn = new UploadHttpConnector().post(url, log, "text/plain", true);
                int code = conn.getResponseCode();
                if (code / 100 == 2 || code == 409) {
                    log.delete();
                } else if (code / 100 == 4) {
                    // the server will not take this file; keep it from blocking the others
                    CLog.w(TAG, "upload rejected code=" + code + " " + log.getName());
                    log.delete();
                } else {
                    CLog.w(TAG, "upload code=" + code + " " + log.getName());
                    return true;
                }
            } catch (IOException | RuntimeException e) {
                CLog.i(TAG, "upload failed " + e);
                return true;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return CLog.getRotatedLogs().length > 0;
    }
}
