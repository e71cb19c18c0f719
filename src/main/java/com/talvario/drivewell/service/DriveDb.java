package com.talvario.drivewell.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

import com.talvario.drivewell.api.DateTimePosition;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.TripState;
import com.talvario.drivewell.api.TripSummary;
import com.talvario.drivewell.common.Sp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The drives recorded on this phone that the server has not finished with (pending_drives), and
 * the tick datasets recorded for them (datasets).
 */
public class DriveDb extends SQLiteOpenHelper {
    private static final String TAG = "DriveDb";

    private static final String DB_NAME = "drives.talvario.db";
    private static final int DB_VERSION = 1;

    private static DriveDb sInstance;

    private DriveDb(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized DriveDb get(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new DriveDb(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * The instance made by an earlier get(Context), or null before that.
     */
    public static synchronized DriveDb get() {
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE pending_drives (drive_id TEXT PRIMARY KEY, start_ts INTEGER, last_update_ts INTEGER,"
                + " end_ts INTEGER, tz TEXT, is_manual_start INTEGER, tag_mac_address TEXT, tag_trip_number INTEGER,"
                + " tag_connection_count INTEGER, is_hidden INTEGER DEFAULT 1, start_lat REAL, start_lon REAL,"
                + " end_lat REAL, end_lon REAL, trip_distance REAL DEFAULT 0)");
        db.execSQL("CREATE TABLE datasets (dataset TEXT PRIMARY KEY, drive_id TEXT, is_sent INTEGER DEFAULT 0, ts INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase getDb() {
        return getWritableDatabase();
    }

    /**
     * The newest drive that was never ended (its recording was cut off), or null.
     */
    DriveRecord getInterruptedDrive() {
        Cursor c = getDb().query("pending_drives",
                new String[]{"drive_id", "is_manual_start", "tag_mac_address", "tag_trip_number",
                        "tag_connection_count", "last_update_ts", "is_hidden", "trip_distance", "start_lat"},
                "end_ts IS NULL", null, null, null, "start_ts DESC", "1");
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            int minSpeedSamples = AppConfiguration.getPreferenceAsPositiveInteger(Sp.get(), 2,
                    "min_speed_samples_to_show_unscored_trip", "2");
            DriveRecord drive = new DriveRecord(c.getString(0),
                    DriveStartStopMethod.getDriveStartStopMethod(c.getInt(1)),
                    c.getString(2), c.getInt(3), c.getInt(4), c.getLong(5), c.getInt(6) != 0, minSpeedSamples);
            drive.tripDistance = c.getFloat(7);
            drive.startLocationRecorded = !c.isNull(8);
            return drive;
        } finally {
            c.close();
        }
    }

    /**
     * Ends every drive that was never ended, except the one given (null: all of them), at its last
     * update.
     */
    void cleanPendingTable(DriveRecord keep) {
        String sql = "UPDATE pending_drives SET end_ts = last_update_ts WHERE end_ts IS NULL";
        if (keep == null) {
            getDb().execSQL(sql);
        } else {
            getDb().execSQL(sql + " AND drive_id != ?", new Object[]{keep.driveId});
        }
        CLog.i(TAG, "cleanPendingTable keep=" + (keep != null ? keep.driveId : null));
    }

    /**
     * A reconnection to the tag within the same tag trip.
     */
    public void updateTagConnectionCount(String mac, int tripNumber, int connectionCount) {
        ContentValues values = new ContentValues();
        values.put("tag_connection_count", connectionCount);
        getDb().update("pending_drives", values, "tag_mac_address = ? AND tag_trip_number = ?",
                new String[]{mac, String.valueOf(tripNumber)});
    }

    /**
     * Forgets a drive that the server has finished with.
     */
    public void delete(String driveId) {
        getDb().delete("pending_drives", "drive_id = ?", new String[]{driveId});
    }

    /**
     * The drives belong to the user who logs out.
     */
    public void deregisterDevice() {
        getDb().delete("pending_drives", null, null);
        getDb().delete("datasets", null, null);
    }

    /**
     * All pending drives, newest first: RECORDING while not ended, WAITING_FOR_UPLOAD while a
     * dataset of the drive is still on the phone, WAITING_FOR_RESULTS after that.
     */
    public List<TripSummary> getPendingDriveSummaries() {
        List<TripSummary> list = new ArrayList<>();
        Cursor c = getDb().rawQuery("SELECT drive_id, start_ts, end_ts, tz, is_hidden, start_lat, start_lon,"
                + " end_lat, end_lon, trip_distance, tag_mac_address,"
                + " EXISTS (SELECT 1 FROM datasets WHERE datasets.drive_id = pending_drives.drive_id)"
                + " FROM pending_drives ORDER BY start_ts DESC", null);
        try {
            while (c.moveToNext()) {
                TripState state = c.isNull(2) ? TripState.RECORDING
                        : (c.getInt(11) != 0 ? TripState.WAITING_FOR_UPLOAD : TripState.WAITING_FOR_RESULTS);
                DateTimePosition start = new DateTimePosition(new Date(c.getLong(1)), c.getFloat(5), c.getFloat(6));
                DateTimePosition end = c.isNull(2) ? null
                        : new DateTimePosition(new Date(c.getLong(2)), c.getFloat(7), c.getFloat(8));
                TimeZone tz = c.isNull(3) ? TimeZone.getDefault() : TimeZone.getTimeZone(c.getString(3));
                list.add(new TripSummary(c.getString(0), -1, true, tz, start, end, c.getFloat(9), state,
                        c.getInt(4) != 0, c.getString(10)));
            }
        } finally {
            c.close();
        }
        return list;
    }
}
