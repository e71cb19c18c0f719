package com.talvario.drivewell.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's trip database: the trips shown in the trip list (table trips) and the user's labels
 * for them (table drive_labels). TripManager and GeocodeManager share it.
 */
public class TripManagerDb extends SQLiteOpenHelper {
    private static final String DB_NAME = "trips.talvario.db";
    private static final int DB_VERSION = 1;

    private static final String CREATE_TRIPS = "CREATE TABLE trips(drive_id TEXT not null primary key,"
            + "state INTEGER,start_ts INTEGER,start_lat REAL,start_lon REAL,end_ts INTEGER,end_lat REAL,end_lon REAL,"
            + "star_rating REAL,trip_distance REAL,tz TEXT,processing_sequence INTEGER,"
            + "star_rating_accel REAL,star_rating_brake REAL,star_rating_turn REAL,star_rating_speeding REAL,"
            + "star_rating_motion REAL,star_rating_night REAL,star_rating_smoothness REAL,star_rating_awareness REAL,"
            + "star_rating_roads REAL,night INTEGER,tag_mac_address TEXT,primary_driver INTEGER,"
            + "passenger_star_rating REAL,tag_only INTEGER,classification_label INTEGER,drive_score REAL,"
            + "passenger_score REAL,stop_reason INTEGER,hide INTEGER default 0,"
            + "start_geo_status INTEGER default 0,start_geo_locality TEXT,start_geo_admin_area TEXT,start_geo_country_code TEXT,"
            + "end_geo_status INTEGER default 0,end_geo_locality TEXT,end_geo_admin_area TEXT,end_geo_country_code TEXT)";

    private static final String CREATE_DRIVE_LABELS = "CREATE TABLE drive_labels(_id INTEGER primary key autoincrement,"
            + "drive_id TEXT unique,mode INTEGER,is_dirty INTEGER default 0,business_mode INTEGER,business_note TEXT)";

    private static TripManagerDb sInstance;
    private final Context mContext;

    public static synchronized SQLiteDatabase getDb(Context context) {
        Context app = context.getApplicationContext();
        // One helper per application, so a new application (or test) opens its own database.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new TripManagerDb(app);
        }
        return sInstance.getWritableDatabase();
    }

    private TripManagerDb(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TRIPS);
        db.execSQL(CREATE_DRIVE_LABELS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS trips");
        db.execSQL("DROP TABLE IF EXISTS drive_labels");
        onCreate(db);
    }
}
