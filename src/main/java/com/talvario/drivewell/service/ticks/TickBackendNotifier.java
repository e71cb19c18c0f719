package com.talvario.drivewell.service.ticks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvario.drivewell.common.AwsTokens;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.DriveDb;
import com.talvario.drivewell.service.appserver.AppServerNotifier;
import com.talvario.drivewell.service.aws.AwsUploadPending;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 This class keeps track of the datasets that have not yet been notified to the backend services.
 */
public class TickBackendNotifier {
    /**
     * Shares the "fil" and "uploads" directories with TickUploader by name. Rows here are matched
     * against those files.
     */
    private static TickBackendNotifier instance;
    private static final String TAG = "TickBackendNotifier";

    private final Context context;
    private final File rawDatasetsDir;
    private final File uploadsDir;

    /**
     * The order is relied on: queries read index 0 as dataset and index 1 as drive_id.
     */
    private static final String [] DATASET_COLUMNS = { "dataset", "drive_id", "is_sent", "ts" };

    public static synchronized TickBackendNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new TickBackendNotifier(context);
        }
        return instance;
    }

    private TickBackendNotifier(Context context) {
        this.rawDatasetsDir = context.getDir("fil", Context.MODE_PRIVATE);
        this.uploadsDir = context.getDir("uploads", Context.MODE_PRIVATE);
        // Called only for its side effect. getDb2 later uses DriveDb.get() with no context.
        DriveDb.get(context);
        this.context = context.getApplicationContext();
    }

    /**
     * Prunes any database rows which do not have matching files, so cases where tick files have
     * been deleted before rows are pruned don't cause an ever-growing number of kept rows
     */
    void pruneDatasets() {
        // build a unique list of all file names
        Set<String> fileNames = new HashSet<String>();
        // Both directories are read before taking the lock, so the scan does not hold it.
        scanFileNames(fileNames, rawDatasetsDir.listFiles(), "raw");
        scanFileNames(fileNames, uploadsDir.listFiles(), "upload");
        synchronized (this) {
            Cursor cursor = null;
            try {
                cursor = getDb2().query("datasets", DATASET_COLUMNS, null, null, null, null, null);
                while(cursor.moveToNext()) {
                    String dataset = cursor.getString(0); // order is important
                    String driveId = cursor.getString(1);
                    // A row survives only while a file with the same base name exists in either
                    // directory.
                    if (!fileNames.contains(dataset)) {
                        int rows = getDb2().delete("datasets", "dataset = ?", new String[]{dataset});
                        CLog.i(TAG, "Deleted row, dataset="+dataset+ " driveId="+driveId+" rows="+rows);
                    }
                }

            } catch (Exception ex) {
                CLog.e(TAG, "syncDatasetsTable", ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Inserts a row for the dataset and its drive id into the datasets table.
     */
    void addDataset(String dataset, String driveId) {
        CLog.i(TAG, "addDataset: inserting " + dataset+" "+driveId);
        // Nothing is inserted when either value is null. Only the log line above records the call.
        if (dataset==null || driveId==null) {
            // this is an error; both are required
            return;
        }
        long now = Clock.now();
        try {
            ContentValues cv = new ContentValues();
            cv.put("dataset", dataset);
            cv.put("drive_id", driveId);
            // The timestamp orders rows for getLastDriveDataset.
            cv.put("ts", now);
            synchronized (this) {
                getDb2().insert("datasets", null, cv);
            }
        } catch (Exception ex) {
            CLog.e(TAG, "addDataset", ex);
        }
    }

    private void scanFileNames(Set<String> set, File[] files, String kind) {
        for (File file : files) {
            String fileName = file.getName();
            if (fileName.contains(".")) {
                // strip away file extension
                String[] fields = fileName.split("[.]");
                // A name made only of dots splits to an empty array, so the whole name is kept.
                if (fields.length>0) {
                    fileName = fields[0];
                }
            }
            set.add(fileName);
        }
    }

    /**
     * Lets the backend know about any files that might have not been notified yet, first via
     * AWS when allowed and tokens exist, otherwise via the app server.
     *
     @return true if the notification is still pending
     */
    boolean notifyBackend(boolean repairAwsTokens) {
        // AWS is tried only when allowed and tokens are cached. A false result or an exception
        // falls through to the app server.
        if (repairAwsTokens && AwsTokens.get() != null) {
            // Try direct AWS with aws services
            try {
                boolean sent = new AwsUploadPending(context).send();
                if (sent) {
                    return false;
                }
            } catch (Exception ex) {
                CLog.e(TAG, "notifyBackend", ex);
            }
        }
        // The return is inverted: true means the notification is still pending.
        return notifyViaAppServer();
    }

    private boolean notifyViaAppServer() {
        AppServerNotifier notifier = new AppServerNotifier(context);
        NetworkResultStatus result = notifier.makeRequest();
        if (result == NetworkResultStatus.SUCCESS) {
            CLog.i(TAG, "notifyBackendViaAppServer success");
            return false;
        }
        return true;
    }

    private SQLiteDatabase getDb2(){
        return DriveDb.get().getDb();
    }

    /**
     * Retrieves the most recent dataset by timestamp.
     *
     * @return the dataset, or null if there is none or the query failed
     */
    String getLastDriveDataset() {
        synchronized (this) {
            Cursor cursor = null;
            try {
                // Newest row by ts, limited to one.
                cursor = getDb2().query("datasets", DATASET_COLUMNS, null, null, null, null, "ts desc", "1");
                if (cursor.getCount() == 0) {
                    CLog.i(TAG,"getLastDriveDataset: no trips");
                    return null;
                }
                cursor.moveToNext();

                return cursor.getString(0);
            } catch (Exception ex) {
                CLog.e(TAG, "getLastDriveDataset", ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }
    }

    /**
     * Update the dataset fields
     */
    void updateDatasets(Map<String,String> updates) {
        synchronized (this) {
            for (Map.Entry<String,String> entry : updates.entrySet()) {
                ContentValues cv = new ContentValues();
                cv.put("dataset", entry.getValue());
                getDb2().update("datasets", cv,
                        "dataset = ?", new String[]{entry.getKey()});
            }
        }
    }
}
