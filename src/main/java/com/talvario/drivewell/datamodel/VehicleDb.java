/*
 * Keeps a local SQLite copy of the user's vehicles in a single table keyed by short_vehicle_id,
 * opened through a lazily created singleton helper. Reads go through getVehicle(Cursor), which
 * maps columns by position in VEHICLE_PROJECTION order. setVehicles brings the table in line with
 * a supplied list by inserting new rows, rewriting rows that differ and deleting rows whose ids
 * are absent from the list. Dates are stored as epoch milliseconds, with 0 meaning no date, and
 * booleans are stored as 1 or 0. The public data methods other than dumpVehiclesTable and getDb
 * are synchronized on the singleton.
 */
package com.talvario.drivewell.datamodel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talvario.drivewell.datamodel.types.Vehicle;
import com.talvario.drivewell.datamodel.types.VehicleType;
import com.talvario.drivewell.service.CLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VehicleDb extends SQLiteOpenHelper {
    private final static String TAG = "VehicleDb";

    /**
     * Raising this value makes onUpgrade run, and onUpgrade discards all stored vehicles.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "vehicles.talvario.db";
    private static final String TABLE_NAME = "vehicles";
    private static final String CREATE_TABLE_QUERY = "CREATE TABLE vehicles(short_vehicle_id INTEGER not null primary key,vehicle_id TEXT,registration TEXT,vin TEXT,make TEXT,model TEXT,nickname TEXT,power_ratio REAL,vehicle_type INTEGER,allow_all_drivers INTEGER,primary_driver_short_user_id INTEGER,icon_id INTEGER,policy_number TEXT,group_id TEXT,tag_mac_address TEXT,tag_link_date INTEGER,tag_is_active INTEGER,effective_date INTEGER,expiration_date INTEGER,start_recording_date INTEGER)";

    // a single comma-joined column list, in the order read by getVehicle(Cursor)
    static final private String[] VEHICLE_PROJECTION = new String[]{"short_vehicle_id,vehicle_id,registration,vin,make,model,nickname,power_ratio,vehicle_type,allow_all_drivers,primary_driver_short_user_id,icon_id,policy_number,group_id,tag_mac_address,tag_link_date,tag_is_active,effective_date,expiration_date,start_recording_date"};

    /**
     * Lets setVehicles fetch existing ids without loading whole rows.
     */
    static final private String[] SHORT_VEHICLE_ID_PROJECTION = new String[]{"short_vehicle_id"};
    static final private String[] TAG_MAC_ADDRESS_PROJECTION = new String[]{"tag_mac_address"};

    private static VehicleDb sVehicleDb;
    /**
     * Singleton so every caller shares one helper and one lock; the first context passed in is the
     * one used.
     */
    public synchronized static VehicleDb get(Context context) {
        if (sVehicleDb == null) {
            sVehicleDb = new VehicleDb(context);
        }
        return sVehicleDb;
    }

    private VehicleDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public synchronized List<Vehicle> getVehicles() {
        Cursor cursor = null;
        try {
            // No selection and no sort order, so the list order is whatever SQLite returns.
            cursor = getDb().query(TABLE_NAME, VEHICLE_PROJECTION, null, null, null, null, null);
            List<Vehicle> vehicles = new ArrayList<Vehicle>();
            while(cursor.moveToNext()) {
                vehicles.add(getVehicle(cursor));
            }
            return vehicles;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public synchronized List<Long> getShortVehicleIds() {
        Cursor cursor = null;
        try {
            cursor = getDb().query(TABLE_NAME, SHORT_VEHICLE_ID_PROJECTION, null, null, null, null, null);
            List<Long> list = new ArrayList<Long>();
            while(cursor.moveToNext()) {
                list.add(cursor.getLong(0));
            }
            return list;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public synchronized Vehicle getVehicle(long shortVehicleId) {
        Cursor cursor = null;
        try {
            // short_vehicle_id is the primary key, so at most one row matches; the method returns
            // null when there is none.
            cursor = getDb().query(TABLE_NAME, VEHICLE_PROJECTION, "short_vehicle_id=?", new String[]{"" + shortVehicleId}, null, null, null, "1");
            if(cursor.getCount() > 0) {
                cursor.moveToNext();
                return getVehicle(cursor);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public synchronized Vehicle getVehicle(String macAddress) {
        Cursor cursor = null;
        // A null MAC returns null without querying, since the selection argument must be a string.
        if(macAddress == null) {
            return null;
        }
        try {
            // If several vehicles share the same MAC, the limit makes only the first returned row
            // count.
            cursor = getDb().query(TABLE_NAME, VEHICLE_PROJECTION, "tag_mac_address=?", new String[]{macAddress}, null, null, null, "1");
            if(cursor.getCount() > 0) {
                cursor.moveToNext();
                return getVehicle(cursor);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private Vehicle getVehicle(Cursor cursor) {
        // Indexes 0 to 19 must follow the column order in VEHICLE_PROJECTION. Integer flags become
        // true only when exactly 1, and vehicle_type goes through VehicleType's code mapping.
        Vehicle vehicle = new Vehicle(
                cursor.getLong(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6),
                cursor.getFloat(7),
                VehicleType.getVehicleType(cursor.getInt(8)),
                cursor.getInt(9) == 1,
                cursor.getLong(10),
                cursor.getInt(11),
                cursor.getString(12),
                cursor.getString(13),
                cursor.getString(14),
                toDate(cursor.getLong(15)),
                cursor.getInt(16) == 1,
                toDate(cursor.getLong(17)),
                toDate(cursor.getLong(18)),
                toDate(cursor.getLong(19))
        );
        return vehicle;
    }

    // 0 means no date is stored
    private Date toDate(long ts) {
        // Because 0 stands for no date, a real date at the epoch itself reads back as null.
        if (ts == 0) {
            return null;
        } else {
            return new Date(ts);
        }
    }

    // a missing date is stored as 0
    private long fromDate(Date date) {
        if (date == null) {
            return 0;
        } else {
            return date.getTime();
        }
    }

    public synchronized void setVehicles(List<Vehicle> vehicles) {
        // A null or empty list wipes every row rather than leaving the table unchanged.
        if(vehicles == null || vehicles.size() == 0) {
            clear();
            return;
        }
        // Starts with all stored ids; each id found in the incoming list is removed, so the ids
        // left over at the end are the vehicles to delete.
        List<Long> old = getShortVehicleIds();
        for(Vehicle v : vehicles) {
            old.remove(v.shortVehicleId);
            Vehicle dbVehicle = getVehicle(v.shortVehicleId);
            // dbVehicle is null for a new id. Rows that are equal by Vehicle.equals are not
            // written at all.
            if(!v.equals(dbVehicle)) {
                ContentValues values = new ContentValues();

                values.put("vehicle_id", v.vehicleId);
                values.put("registration", v.registration);
                values.put("vin", v.vin);
                values.put("make", v.make);
                values.put("model", v.model);
                values.put("nickname", v.nickname);
                values.put("power_ratio", v.powerRatio);
                values.put("vehicle_type", VehicleType.getVehicleTypeCode(v.vehicleType));
                values.put("allow_all_drivers", v.allowAllDrivers ? 1 : 0);
                values.put("primary_driver_short_user_id", v.primaryDriverShortUserId);
                values.put("icon_id", v.iconId);
                values.put("policy_number", v.policyNumber);
                values.put("group_id", v.groupId);
                values.put("tag_mac_address", v.tagMacAddress);
                values.put("tag_link_date", fromDate(v.tagLinkDate));
                values.put("tag_is_active", v.tagIsActive ? 1 : 0);
                values.put("effective_date", fromDate(v.effectiveDate));
                values.put("expiration_date", fromDate(v.expirationDate));
                values.put("start_recording_date", fromDate(v.startRecordingDate));
                // Inserts set the key explicitly; updates rewrite every non-key column of the
                // matching row.
                if(dbVehicle == null) {
                    values.put("short_vehicle_id", v.shortVehicleId);
                    getDb().insert(TABLE_NAME, null, values);
                } else {
                    // update
                    getDb().update(TABLE_NAME, values, "short_vehicle_id = ?", new String[]{"" + v.shortVehicleId});
                }
            }
        }
        // Deletes the vehicles that were stored but are absent from the incoming list.
        for(long leftOver : old) {
            getDb().delete(TABLE_NAME, "short_vehicle_id = ?", new String[]{"" + leftOver});
        }
    }

    public synchronized List<String> getTagMacAddresses() {
        Cursor cursor = null;
        try {
            // Rows without a tag are skipped, and a MAC shared by several rows appears once per
            // row.
            cursor = getDb().query(TABLE_NAME, TAG_MAC_ADDRESS_PROJECTION, "tag_mac_address is not null", null, null, null, null);
            List<String> list = new ArrayList<String>();
            while(cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
            return list;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public synchronized void clear() {
        // delete with a null where clause removes all rows and returns how many were removed,
        // which goes into the log.
        CLog.i(TAG, "Cleared "+getDb().delete(TABLE_NAME, null, null)+" from tag database");
    }

    /**
     * Not synchronized itself, but it reads through the synchronized getVehicles.
     */
    public void dumpVehiclesTable() {
        Log.i(TAG, "dumpVehiclesTable");
        List<Vehicle> vehicles = getVehicles();
        for(Vehicle v : vehicles) {
            Log.i(TAG, v.toString());
        }
    }

    public SQLiteDatabase getDb() {
        // Opens the database on first use, creating it through onCreate or migrating it through
        // onUpgrade when needed.
        return this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_QUERY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Guards against a newVersion other than DATABASE_VERSION by logging and throwing before
        // any data is dropped.
        if (newVersion != DATABASE_VERSION) {
            CLog.w(TAG, "someone updated the sqlite db version without updating OpenHelper");
            throw new SQLiteException("someone updated the sqlite db version without updating OpenHelper");
        }

        CLog.i(TAG, "Upgrading database");
        // drop and re-create the table
        CLog.i(TAG, "Upgrading database by dropping tables and recreating.");
        // Migration simply drops the table and recreates it empty; vehicles come back only through
        // a later setVehicles.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
