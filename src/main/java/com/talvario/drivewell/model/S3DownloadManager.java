package com.talvario.drivewell.model;

import android.database.Cursor;

import com.talvario.drivewell.model.types.MapDataReader;
import com.talvario.drivewell.service.CLog;

/**
 * Tracks the map data of scored trips: a completed trip whose drive file is not stored yet needs
 * a download. It shares TripManager's lock for the trips table.
 */
public class S3DownloadManager {
    private static final String TAG = "S3DownloadManager";

    private final Model mModel;
    private final Object mSync;
    private boolean mStarted = false;

    S3DownloadManager(Model model, Object sync) {
        mModel = model;
        mSync = sync;
    }

    void onStart() {
        mStarted = true;
    }

    void onStop() {
        mStarted = false;
    }

    /**
     * True when a completed trip (state 0) has no stored map data.
     */
    boolean isS3DownloadRequired() {
        synchronized (mSync) {
            Cursor cursor = null;
            try {
                cursor = TripManagerDb.getDb(mModel.getContext()).query("trips", new String[]{"drive_id"},
                        "state = ?", new String[]{"0"}, null, null, null);
                while (cursor.moveToNext()) {
                    if (!MapDataReader.getDriveFile(mModel.getContext(), cursor.getString(0)).exists()) {
                        CLog.v(TAG, "map data missing for " + cursor.getString(0) + " started=" + mStarted);
                        return true;
                    }
                }
                return false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
}
