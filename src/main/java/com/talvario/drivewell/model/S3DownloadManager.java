package com.talvario.drivewell.model;

import android.database.Cursor;

import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.MapDataReader;
import com.talvario.drivewell.service.CLog;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the map data of scored trips: a completed trip whose drive file is not stored yet needs
 * a download, which fetches the drive from the app server into the file MapDataReader reads. It
 * shares TripManager's lock for the trips table.
 */
public class S3DownloadManager {
    private static final String TAG = "S3DownloadManager";
    static final String PATH_GET_DRIVE_DATA = "/mobile/v3/get_drive_data";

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
        return !getMissingDriveIds().isEmpty();
    }

    /**
     * Fetches the map data of each completed trip that has none stored, while started.
     */
    void download() {
        if (!mStarted) {
            return;
        }
        for (String driveId : getMissingDriveIds()) {
            mModel.getTaskScheduler().runTask(new GetDriveDataTask(driveId), Delay.OK, null);
        }
    }

    private List<String> getMissingDriveIds() {
        List<String> driveIds = new ArrayList<>();
        synchronized (mSync) {
            Cursor cursor = null;
            try {
                cursor = TripManagerDb.getDb(mModel.getContext()).query("trips", new String[]{"drive_id"},
                        "state = ?", new String[]{"0"}, null, null, null);
                while (cursor.moveToNext()) {
                    if (!MapDataReader.getDriveFile(mModel.getContext(), cursor.getString(0)).exists()) {
                        CLog.v(TAG, "map data missing for " + cursor.getString(0) + " started=" + mStarted);
                        driveIds.add(cursor.getString(0));
                    }
                }
                return driveIds;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    static class DriveDataResponse extends AppServerResponse {
    }

    /**
     * Stores the drive as the server sent it; the file is renamed into place once written whole.
     */
    private class GetDriveDataTask extends AppServerAsyncTask<Void, DriveDataResponse> {
        final String mDriveId;

        GetDriveDataTask(String driveId) {
            super(HttpMethod.GET, PATH_GET_DRIVE_DATA, null, null, new TypeToken<DriveDataResponse>() {}.getType(),
                    null, "GetDriveDataTask " + driveId, S3DownloadManager.this.mModel);
            mDriveId = driveId;
        }

        @Override
        protected void doInBackgroundStartCallback() {
            addParameter("drive_id", mDriveId);
        }

        @Override
        protected void doInBackgroundEndCallback(DriveDataResponse result) {
            if (!result.isSuccess || result.rawBody == null) {
                return;
            }
            File file = MapDataReader.getDriveFile(mModel.getContext(), mDriveId);
            File part = new File(file.getPath() + ".part");
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(part)) {
                out.write(result.rawBody.getBytes("UTF-8"));
            } catch (IOException e) {
                CLog.e(TAG, "storing map data of " + mDriveId, e);
                return;
            }
            if (!part.renameTo(file)) {
                CLog.w(TAG, "could not store map data of " + mDriveId);
            }
        }
    }
}
