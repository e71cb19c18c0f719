package com.talvario.drivewell.service.appserver;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.DriveDb;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the app server which uploaded tick datasets belong to which drive. The rows of the
 * datasets table not yet sent are posted, and marked sent once the server has them.
 */
public class AppServerNotifier extends AppServerTask<AppServerNotifier.UploadPending, Object> {
    private static final String TAG = "AppServerNotifier";

    static class Dataset {
        final String dataset;
        @SerializedName("drive_id")
        final String driveId;
        final long ts;

        Dataset(String dataset, String driveId, long ts) {
            this.dataset = dataset;
            this.driveId = driveId;
            this.ts = ts;
        }
    }

    static class UploadPending {
        final List<Dataset> datasets = new ArrayList<>();
    }

    public AppServerNotifier(Context context) {
        super(context, readPending(), new TypeToken<UploadPending>() {}.getType(), null);
    }

    private static UploadPending readPending() {
        UploadPending pending = new UploadPending();
        Cursor c = null;
        try {
            c = DriveDb.get().getDb().query("datasets", new String[]{"dataset", "drive_id", "ts"},
                    "is_sent IS NULL OR is_sent = 0", null, null, null, "ts");
            while (c.moveToNext()) {
                pending.datasets.add(new Dataset(c.getString(0), c.getString(1), c.getLong(2)));
            }
        } catch (Exception e) {
            CLog.e(TAG, "readPending", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return pending;
    }

    @Override
    public String getPath() {
        return "/mobile/v3/upload_pending";
    }

    @Override
    public NetworkResultStatus handleResult(Object status) {
        ContentValues cv = new ContentValues();
        cv.put("is_sent", 1);
        for (Dataset d : getRequest().datasets) {
            DriveDb.get().getDb().update("datasets", cv, "dataset = ?", new String[]{d.dataset});
        }
        CLog.i(TAG, "notified " + getRequest().datasets.size() + " datasets");
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    public void handleNetworkError(int statusCode) {
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
