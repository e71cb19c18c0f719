/*
 * Keeps a local SQLite record of each Bluetooth tag seen by the phone, keyed by MAC address, plus
 * a time-limited cache of each tag's company id. A single process-wide instance is created through
 * get(), which on first use clears every connected flag and deletes stale rows.
 * recordTagConnection marks one tag connected, and the summary readers build TagSummary objects
 * from the same rows. Registration follows a fixed order: saveServerRequest marks a row pending,
 * registerTags replays each pending request to the server, and then saveServerResponse or
 * clearServerState settles the row. Session keys are stored encrypted through UserIdCipher where
 * the platform allows it, and in plain Base64 text otherwise.
 */
package com.talvario.drivewell.service.tag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.support.annotation.NonNull;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.TagSummary;
import com.talvario.drivewell.api.Version;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.UserIdCipher;
import com.talvario.drivewell.service.appserver.TagConnectionRequestTask;
import com.talvario.drivewell.service.types.TagConnectionRequest;
import com.talvario.drivewell.service.types.TagConnectionResponse;
import com.talvario.drivewell.service.types.TagSessionKey;
import com.talvario.drivewell.service.types.TagStatus;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class TagDb extends SQLiteOpenHelper {
    private static final String TAG = "TagDb";
    private static final String DATABASE_NAME = "tags.talvario.db";
    /**
     * Raising this value requires a matching case in onUpgrade, which throws whenever the new
     * version differs from this constant.
     */
    private static final int DATABASE_VERSION = 6;
    private static final String TAG_COMPANIES_TABLE_NAME = "tag_companies";
    /**
     * Per-tag company id cache, kept separate from the tags table so that clean() can expire it on
     * its own shorter schedule using update_ts.
     */
    private static final String CREATE_TAG_COMPANIES_TABLE_QUERY =
            "CREATE TABLE " + TAG_COMPANIES_TABLE_NAME + "("
                    + "mac TEXT not null primary key, "
                    + "company_id INTEGER not null default 0, " // 16 bit short
                    + "update_ts INTEGER not null" // epoch time
                    + ")";

    private static final String TAG_TABLE_NAME = "tags";
    /**
     * One row per tag MAC. Rows may also be created with last_connection_ts 0 by the blacklist and
     * session-key writers, because the column is declared not null and has no default.
     */
    private static final String CREATE_TAG_TABLE_QUERY =
            "CREATE TABLE "+TAG_TABLE_NAME+"("
                    + "mac TEXT not null primary key, "
                    + "is_connected INTEGER default 0, "
                    + "hardware_version_major INTEGER default 0, "
                    + "hardware_version_minor INTEGER default 0, "
                    + "firmware_version_major INTEGER default 0, "
                    + "firmware_version_minor INTEGER default 0, "
                    + "battery INTEGER default -1, "
                    + "last_connection_ts INTEGER not null, " // epoch time
                    + "trip_count INTEGER default 0, "
                    + "phone_connection_count INTEGER default 0, "
                    + "firmware_version_beta INTEGER default 0, "
                    + "firmware_version_app_id INTEGER default 15677,"
                    + "lat REAL default 0,"
                    + "lon REAL default 0,"
                    + "epoch INTEGER default 0,"
                    + "tag_connection_count INTEGER default 0,"
                    + "is_pending_register INTEGER default 0,"
                    + "register_request TEXT,"
                    + "register_response TEXT, "
                    + "primary_session_key TEXT default null, "
                    + "secondary_session_key TEXT default null, "
                    + "primary_session_key_encrypted TEXT default null, "
                    + "secondary_session_key_encrypted TEXT default null, "
                    + "primary_session_key_hash TEXT default null, "
                    + "secondary_session_key_hash TEXT default null, "
                    + "connect_blacklist_time INTEGER default null"
                    +" )";

    /**
     * Lazily built singleton, assigned only inside the synchronized get().
     */
    private static TagDb sTagDb;

    /**
     * The position of each column is relied on by index in getTagSummary(Cursor, long), so
     * reordering this array changes what every summary field reads.
     */
    private static final String[] TAGS_PROJECTION = {
            "mac", // 0
            "is_connected", // 1
            "hardware_version_major", // 2
            "hardware_version_minor", // 3
            "firmware_version_major", // 4
            "firmware_version_minor", // 5
            "battery", // 6
            "last_connection_ts", // 7
            "trip_count", // 8
            "phone_connection_count", // 9
            "firmware_version_beta", // 10
            "firmware_version_app_id", // 11
            "lat", // 12
            "lon", // 13
            "epoch", // 14
            "tag_connection_count", // 15
            "connect_blacklist_time", // 16
    };

    private final Context mContext;
    /**
     * getTagSessionKey reads indexes 1 and 5 for the primary key and 2 and 6 for the secondary
     * key, and getTagSessionKeys reads the hashes at 3 and 4.
     */
    private final static String[] SESSION_KEY_PROJECTION = {
            "mac",
            "primary_session_key",
            "secondary_session_key",
            "primary_session_key_hash",
            "secondary_session_key_hash",
            "primary_session_key_encrypted",
            "secondary_session_key_encrypted"
    };

    /**
     * Only index 1 is read, in getTagConnectionBlacklistTime. The setter uses the query just to
     * test whether a row exists.
     */
    private final static String[] BLACKLIST_TIME_PROJECTION = {
            "mac",
            "connect_blacklist_time"
    };

    private final static String[] PHONE_CONNECT_COUNT_PROJECTION = {
            "phone_connection_count" // 0
    };

    private final String[] MAC_PROJECTION = {
            "mac" // 0
    };

    private final String[] TAG_COMPANY_ID_PROJECTION = {
            "company_id" // 0
    };

    /**
     * Null below API 23 (M). Every use is guarded by the same SDK check, so it is never
     * dereferenced on older devices.
     */
    private final UserIdCipher mKeystore;

    /**
     * Runs once per process via get(). The first getDb() call here opens the database, which
     * triggers onCreate or onUpgrade, before the connected flags are reset.
     */
    private TagDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The application context is kept instead of the caller's context, because this object
        // lives as long as the process.
        mContext = context.getApplicationContext();
        // Any is_connected flag left over from an earlier process is stale, so every row is reset
        // to 0 before anything can read it.
        clearConnectedTags(); // reset any connected tags
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mKeystore = new UserIdCipher(context);
        } else {
            mKeystore = null;
        }
        // Cleanup runs only here, so expired rows are removed once, when the singleton is first
        // built.
        clean();
    }

    /**
     * Class-level synchronization ensures that concurrent first callers share one instance and the
     * constructor's cleanup runs once.
     */
    public static synchronized TagDb get(Context context) {
        if (null == sTagDb) {
            sTagDb = new TagDb(context);
        }
        return sTagDb;
    }

    private void clean() {
        // remove records older than 14 days
        long now = Clock.now();
        // 1209600000 ms is 14 days. Placeholder rows inserted with last_connection_ts 0 always
        // fall below this cutoff, so they are removed the next time the singleton is built, unless
        // recordTagConnection has updated them in between.
        int rc = getDb().delete(TAG_TABLE_NAME, "last_connection_ts < ?", new String[]{""+(now-1209600000L)});
        if ( rc > 0 ) {
            CLog.i(TAG, "cleaning " + rc + " tags from db");
        }
        // remove tag company cache older than the configured duration
        long tagCompanyCacheDuration = AppConfiguration.getPreferenceAsLong(Sp.get(), 14400000L, "tag_company_id_cache_duration", "14400000");
        long updateTsFloor = now-tagCompanyCacheDuration;
        rc = getDb().delete(TAG_COMPANIES_TABLE_NAME, "update_ts < ?", new String[]{""+updateTsFloor});
        if ( rc > 0 ) {
            CLog.i(TAG, "cleaning " + rc + " tag_companies from db");
        }
    }

    /**
     * Record a connection event.
     *   - Update tags entry w/ most recent connection time and app connect count.
     *   - Set is_connected = 1, make sure all others set to 0
     */
    synchronized void recordTagConnection(TagStatus status, long now) {
        // Clearing every row first means that, once this method finishes, at most this tag has
        // is_connected = 1.
        clearConnectedTags();
        Cursor c = null;
        try {

            ContentValues values = new ContentValues();
            values.put("last_connection_ts", now);
            values.put("is_connected", 1);
            values.put("hardware_version_major", status.getHardwareVersion().major);
            values.put("hardware_version_minor", status.getHardwareVersion().minor);
            values.put("firmware_version_major", status.getCurrentFirmwareVersion().major);
            values.put("firmware_version_minor", status.getCurrentFirmwareVersion().minor);
            values.put("firmware_version_beta", status.getCurrentFirmwareVersion().beta);
            values.put("tag_connection_count", status.getCountConnections());
            values.put("trip_count", status.getTripCount());
            // A new connection discards any unsent or finished registration for this MAC, so
            // saveServerRequest must be called after this method, not before.
            values.put("is_pending_register", 0);
            values.putNull("register_request");
            values.putNull("register_response");

            // query existing entry, if any
            c = getDb().query(TAG_TABLE_NAME,
                    PHONE_CONNECT_COUNT_PROJECTION,
                    "mac=?",
                    new String[]{""+status.tagMacAddress},
                    null,
                    null,
                    null,
                    "1"
            );
            if ( c.getCount() > 0 ) {
                c.moveToNext();
                int previousCount = c.getInt(0);
                // Increments the stored count. For example, 3 becomes 4. A negative stored value
                // restarts the count at 1, and placeholder rows (default 0) move to 1.
                int appConnectionCount = previousCount < 0 ? 1 : previousCount + 1;
                values.put("phone_connection_count", appConnectionCount);
                getDb().update(TAG_TABLE_NAME, values, "mac = ?", new String[]{status.tagMacAddress});
            } else {
                values.put("mac", status.tagMacAddress);
                values.put("phone_connection_count", 1);
                getDb().insert(TAG_TABLE_NAME, null, values);
            }
        } catch (Exception e) {
            CLog.e(TAG, "recordTagConnection", e);
        } finally {
            if ( c != null ) {
                c.close();
            }
        }
    }

    /**
     * Returns every tag, most recent connection first. It returns an empty list when the table is
     * empty, and null only when the query or row mapping throws.
     */
    synchronized List<TagSummary> getTagStatusList() {
        Cursor c = null;
        try {
            long now = Clock.now();
            c = getDb().query(TAG_TABLE_NAME,
                        TAGS_PROJECTION,
                        null,
                        null,
                        null,
                        null,
                        "last_connection_ts desc",
                        null
                );
                List<TagSummary> ret = new ArrayList<>();
                while( c.moveToNext() ) {
                    TagSummary tagSummary = getTagSummary(c, now);
                    ret.add(tagSummary);
                }
                return ret;
            }  catch (Exception e) {
                CLog.e(TAG, "getTagStatusList ", e);
                return null;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
    }

    /**
     * Only the most recently connected row is examined. If the connected tag is not first in
     * last_connection_ts order, this returns null even though a connected row exists.
     */
    TagSummary getConnectedTagSummary() {
        List<TagSummary> result = getTagStatusList();
        if (result == null || result.size() == 0) {
            return null; // no records
        }
        TagSummary tagSummary = result.get(0);
        if (tagSummary.isConnected) {
            return tagSummary;
        }
        return null;
    }

    /**
     * Reads a row laid out as TAGS_PROJECTION. The hardware Version gets zeros in its last two
     * slots, while the firmware Version takes the beta and app-id columns (10 and 11) there.
     */
    private TagSummary getTagSummary(Cursor c, long now) {
        String tagMac = c.getString(0);
        TagSummary tagSummary = new TagSummary(
                tagMac,                                                    // 0
                c.getInt(1) == 1,                                          // 1
                new Version((short)c.getInt(2), (short)c.getInt(3), (short) 0, (short) 0), // 2,3
                new Version(
                        (short)c.getInt(4), // 4
                        (short)c.getInt(5), // 5
                        (short)c.getInt(10), // 10
                        (short)c.getInt(11) //11
                ),
                c.getInt(6),                                               // 6
                c.getLong(7),
                c.getInt(8),
                c.getInt(15),                                              //15
                c.getInt(9),                                               // 9
                TagCompanyLookup.get(mContext).getCompany(tagMac)
        );
        return tagSummary;

    }

    /**
     * Returns null both when no row matches and when the query throws. The error case is only
     * logged.
     */
    synchronized TagSummary getTagSummary(String tagMacAddress) {
        Cursor c = null;
        try {
            long now = Clock.now();

            c = getDb().query(TAG_TABLE_NAME,
                    TAGS_PROJECTION,
                    "mac=?",
                    new String[]{tagMacAddress},
                    null,
                    null,
                    null,
                    "1"
            );

            if ( c.getCount() <= 0 ) {
                return null;
            }
            c.moveToNext();
            TagSummary tagSummary = getTagSummary(c, now);
            return tagSummary;
        } catch (Exception e) {
            CLog.e(TAG, "getTagSummary ", e);
        } finally {
            if ( c != null ) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Returns null rather than an empty list when no row is pending, so a non-null result always
     * holds at least one MAC.
     */
    synchronized List<String> getPendingRegisterTagConnections() {
        Cursor c = null;
        List<String> macs = null;
        try {
            c = getDb().query(TAG_TABLE_NAME,
                    MAC_PROJECTION,
                    "is_pending_register=1",
                    null,
                    null,
                    null,
                    "last_connection_ts desc",
                    null
            );
            while( c.moveToNext() ) {
                String connectionMacAddress = c.getString(0);
                if ( macs == null ) {
                    macs = new ArrayList<>();
                }
                macs.add(connectionMacAddress);
            }
        } catch (Exception e) {
            CLog.e(TAG, "getPendingRegisterTagConnections ", e);
        } finally {
            if ( c != null ) {
                c.close();
            }
        }
        return macs;
    }

    /**
     * Yields 0 when the tag has no row, or when the query fails, so callers cannot tell a missing
     * entry from a zero time.
     */
    synchronized long getTagConnectionBlacklistTime(@NonNull String tagMacAddress) {
        Cursor c = null;
        long blacklistTime = 0;
        try {
            c = getDb().query(TAG_TABLE_NAME,
                    BLACKLIST_TIME_PROJECTION,
                    "mac = ?",
                    new String[]{tagMacAddress},
                    null,
                    null,
                    null
            );
            // mac is unique, so only the first row is read and the loop exits right away.
            while( c.moveToNext() ) {
                blacklistTime = c.getLong(1);
                break;
            }
        } catch (Exception e) {
            CLog.e(TAG, "getTagConnectionBlacklistTime ", e);
        } finally {
            if ( c != null ) {
                c.close();
            }
        }
        return blacklistTime;
    }

    /**
     * Stores the connect blacklist time for a tag, creating its entry if needed.
     */
    synchronized void setTagConnectionBlacklistTime(@NonNull String tagMacAddress, long whenMillisTs) {
        Cursor c = null;
        try {

            CLog.i(TAG, "setTagConnectionBlacklistTime "+tagMacAddress+" time "+whenMillisTs);
            ContentValues values = new ContentValues();
            values.put("connect_blacklist_time", whenMillisTs);

            // query existing entry, if any
            c = getDb().query(TAG_TABLE_NAME,
                    BLACKLIST_TIME_PROJECTION,
                    "mac = ?",
                    new String[]{tagMacAddress},
                    null,
                    null,
                    null
            );
            if (c.getCount() > 0) {
                getDb().update(TAG_TABLE_NAME, values, "mac = ?", new String[]{tagMacAddress});
            } else {
                values.put("mac", tagMacAddress);
                // The inserted row is a placeholder with connection time 0, which clean() later
                // removes unless a real connection updates it.
                values.put("last_connection_ts", 0); // otherwise SQLiteConstraintException
                getDb().insert(TAG_TABLE_NAME, null, values);
            }
        } catch (Exception e) {
            CLog.e(TAG, "setTagConnectionBlacklistTime ", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * A null MAC returns null. Otherwise the list holds exactly two entries, primary then
     * secondary, for a stored tag, and is empty when the tag is unknown or the query throws. A key
     * entry may be null when its key cannot be read.
     */
    public synchronized List<TagSessionKey> getTagSessionKeys(String tagMacAddress) {
        Cursor c = null;
        List<TagSessionKey> ret = new ArrayList<>();
        if ( tagMacAddress == null ){
            return null;
        }
        try {
            c = getDb().query(TAG_TABLE_NAME,
                    SESSION_KEY_PROJECTION,
                    "mac = ?",
                    new String[]{tagMacAddress},
                    null,
                    null,
                    null
            );
            while( c.moveToNext() ) {
                String key0 = getTagSessionKey(c, true);
                String key1 = getTagSessionKey(c, false);
                String h0 = c.getString(3);
                String h1 = c.getString(4);
                ret.add(new TagSessionKey(key0, h0));
                ret.add(new TagSessionKey(key1, h1));
            }
        } catch (Exception e) {
            CLog.e(TAG, "getTagSessionKeys ", e);
        } finally {
            if ( c != null ) {
                c.close();
            }
        }
        return ret;
    }

    /**
     * Each key is written only if both its key and hash are present, so passing null for one side
     * leaves that side's stored columns untouched.
     */
    public synchronized void saveTagSessionKeys(String tagMacAddress, TagSessionKey session_key0, TagSessionKey session_key1) {
        Cursor c = null;
        try {
            if ( tagMacAddress == null ) {
                CLog.w(TAG, "No mac address, skipping");
                return;
            }
            CLog.i(TAG, "saveTagSessionKeys "+tagMacAddress+" key0 "+(session_key0 != null)+" key1 "+(session_key1 != null));

            // convert to db content object
            ContentValues values = new ContentValues();
            saveTagSessionKey("primary", values, session_key0);
            saveTagSessionKey("secondary", values, session_key1);
            // Neither key was usable, so nothing is written and no placeholder row is created.
            if ( values.size() == 0 ) {
                return;
            }

            // query existing entry, if any
            c = getDb().query(TAG_TABLE_NAME,
                    SESSION_KEY_PROJECTION,
                    "mac = ?",
                    new String[]{tagMacAddress},
                    null,
                    null,
                    null
            );
            if (c.getCount() > 0) {
                getDb().update(TAG_TABLE_NAME, values, "mac = ?", new String[]{tagMacAddress});
            } else {
                values.put("mac", tagMacAddress);
                values.put("last_connection_ts", 0); // otherwise SQLiteConstraintException
                getDb().insert(TAG_TABLE_NAME, null, values);
            }
        } catch (Exception e) {
            CLog.e(TAG, "saveTagSessionKeys ", e);
        } finally {
            if ( c != null ) {
                c.close();
            }
        }
    }

    /**
     * Fills the columns named by the prefix, for example primary_session_key_encrypted. On API 23
     * and later the ciphertext is stored and the plain column is nulled. If encryption throws, the
     * plain key is stored instead and the old encrypted value is left in place. The hash is always
     * written as given.
     */
    private void saveTagSessionKey(String postfix, ContentValues values, TagSessionKey session_key) {
        if ( session_key == null || session_key.key_b64 == null || session_key.hash_b64 == null ) {
            return;
        }
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            try {
                String encryptedKey = mKeystore.encrypt(session_key.key_b64);
                values.put(postfix+"_session_key_encrypted", encryptedKey);
                values.putNull(postfix+"_session_key");
            } catch (Exception e) {
                CLog.w(TAG, "saveTagSessionKey "+e.getMessage());
                values.put(postfix+"_session_key", session_key.key_b64);
            }
        } else {
            values.put(postfix+"_session_key", session_key.key_b64);
        }
        values.put(postfix+"_session_key_hash", session_key.hash_b64);
    }

    /**
     * The plain column wins when it is set. The encrypted column is decrypted only when the plain
     * one is null on API 23 or later, and a decryption failure yields null rather than an
     * exception.
     */
    private String getTagSessionKey(@NonNull Cursor c, boolean primary) {
        String keyB64 = c.getString(primary ? 1 : 2);
        String keyEnc = c.getString(primary ? 5 : 6);
        if ( keyB64 == null  && (keyEnc != null  && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            try {
                return mKeystore.decrypt(keyEnc);
            } catch (Exception e) {
                CLog.e(TAG, "getTagSessionKey", e);
                return null;
            }
        }
        return keyB64;
    }

    /**
     * Only updates an existing row, so a request for a MAC never recorded has no effect. Only JSON
     * errors are caught here; database errors reach the caller.
     */
    synchronized void saveServerRequest(TagConnectionRequest request) {
        try {
            ContentValues values = new ContentValues();
            values.put("is_pending_register", 1);
            values.put("register_request", CmtService.getGson().toJson(request, new TypeToken<TagConnectionRequest>() {
            }.getType()));
            getDb().update(TAG_TABLE_NAME, values, "mac = ?", new String[]{request.tagMacAddress});
        } catch (JsonSyntaxException e) {
            CLog.e(TAG, "saveServerRequest", e);
        }
    }

    /**
     * Returns null when the tag is unknown, when no request was saved, or when parsing fails, so
     * registerTags can pass a null request to the task.
     */
    synchronized TagConnectionRequest loadServerRequest(String tagMacAddress) {
        Cursor c = null;
        try {
            c = getDb().query(TAG_TABLE_NAME,
                    new String[] {"register_request"},
                    "mac=?",
                    new String[]{tagMacAddress},
                    null,
                    null,
                    null,
                    "1");
            if ( c.getCount() > 0 ) {
                c.moveToNext();
                String json = c.getString(0);
                if ( json == null ) {
                    return null;
                }
                TagConnectionRequest request = CmtService.getGson().fromJson(json, new TypeToken<TagConnectionRequest>() {}.getType());
                return request;
            }
        } catch (Exception e) {
            CLog.e(TAG, "loadServerRequest ", e);
        } finally {
            if ( c != null ) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Clears the pending flag but keeps register_request, so the request stays readable next to
     * its response until clearServerState or recordTagConnection removes both.
     */
    synchronized void saveServerResponse(String tagMacAddress, TagConnectionResponse response) {
        try {
            ContentValues values = new ContentValues();
            values.put("is_pending_register", 0);
            values.put("register_response",
                    CmtService.getGson().toJson(response, new TypeToken<TagConnectionResponse>() {
                    }.getType()
                    ));

            getDb().update(TAG_TABLE_NAME, values, "mac = ?", new String[]{tagMacAddress});
        } catch (JsonSyntaxException e) {
            CLog.e(TAG, "saveServerResponse", e);
        }
    }

    /**
     * Mirrors loadServerRequest: null for an unknown tag, a missing response, or unparseable JSON.
     */
    synchronized TagConnectionResponse loadServerResponse(String tagMacAddress) {
        Cursor c = null;
        try {
            c = getDb().query(
                    TAG_TABLE_NAME,
                    new String[] {"register_response"},
                    "mac=?",
                    new String[]{tagMacAddress}, null, null, null, "1");
            if ( c.getCount() > 0 ) {
                c.moveToNext();
                String json = c.getString(0);
                if ( json == null ) {
                    return null;
                }
                TagConnectionResponse response = CmtService.getGson().fromJson(json, new TypeToken<TagConnectionResponse>() {}.getType());
                return response;
            }
        } catch (Exception e) {
            CLog.e(TAG, "loadServerResponse ", e);
        } finally {
            if ( c != null ) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Used when the server rejects a request, so the tag is no longer picked up by
     * getPendingRegisterTagConnections.
     */
    synchronized void clearServerState(String tagMacAddress) {
        ContentValues values = new ContentValues();
        values.put("is_pending_register", 0);
        values.putNull("register_request");
        values.putNull("register_response");
        getDb().update(TAG_TABLE_NAME, values, "mac = ?", new String[]{tagMacAddress});
    }

    synchronized void clearConnectedTags() {
        ContentValues values = new ContentValues();
        values.put("is_connected", 0);
        // A null where clause updates every row in the table.
        getDb().update(TAG_TABLE_NAME, values, null, null);
    }

    /**
     * Has no row-existence check, so for an unknown MAC the update matches nothing and the level
     * is dropped.
     */
    public void setTagBatteryLevel(String tagMacAddress, int percent) {
        ContentValues values = new ContentValues();
        values.put("battery", percent);
        getDb().update(TAG_TABLE_NAME, values, "mac = ?", new String[]{tagMacAddress});
    }

    /**
     * Sends each pending request one at a time on the calling thread while holding this object's
     * lock. A success stores the response, and any 4xx code clears the request for good. Every
     * other outcome leaves the row pending for a later call. The result is true when some requests
     * stay pending. For example, with 3 pending, 1 success and 1 rejection, 2 < 3 returns true. It
     * returns false when nothing was pending.
     */
    public synchronized boolean registerTags() {
        List<String> macs = getPendingRegisterTagConnections();
        if ( macs == null ) {
            return false;
        }
        int n = macs.size();
        int countSuccess = 0;
        int countFailure = 0;
        for ( String mac: macs ) {
            TagConnectionRequest request = loadServerRequest(mac);
            TagConnectionRequestTask task = new TagConnectionRequestTask(mContext, request);
            // The task is built from whatever loadServerRequest returned, which may be null if the
            // stored JSON could not be read.
            if ( task.makeRequest() == NetworkResultStatus.SUCCESS ) {
                TagConnectionResponse response = task.getResponse();
                saveServerResponse(mac, response);
                countSuccess++;
            } else if ( task.getCode() >= 400 && task.getCode() < 500 ) {
                CLog.w(TAG, "registerTags: server rejected request "+mac);
                clearServerState(mac);
                countFailure++;
            }
        }
        if ( n > 0 ) {
            CLog.i(TAG, "registerTags " + countSuccess + "/" + countFailure + "/" + n + " 0");
        }
        return countSuccess+countFailure < n;
    }

    synchronized void setCompanyId(String tagMacAddress, short companyId) {
        // Negative ids are refused because getCompanyId uses -1 to mean "not cached".
        if ( companyId < 0 ) {
            CLog.e(TAG, "setCompanyId: tagMacAddress=" + tagMacAddress + " companyId=" + companyId);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("company_id", companyId);
        // Refreshing update_ts on every write restarts the cache lifetime enforced by clean().
        values.put("update_ts", Clock.now());

        // try update first
        int rc = getDb().update(TAG_COMPANIES_TABLE_NAME, values, "mac = ?", new String[]{tagMacAddress});
        if ( rc == 0 ) {
            // nope, insert instead
            values.put("mac", tagMacAddress);
            getDb().insert(TAG_COMPANIES_TABLE_NAME, null, values);
        }
    }

    /**
     * Returns -1 when no cached id exists or the query fails. Stored ids are never negative
     * because setCompanyId rejects them.
     */
    synchronized short getCompanyId(String tagMacAddress) {
        Cursor c = null;
        try {
            c = getDb().query(TAG_COMPANIES_TABLE_NAME,
                    TAG_COMPANY_ID_PROJECTION,
                    "mac=?",
                    new String[]{tagMacAddress},
                    null,
                    null,
                    null,
                    "1");
            if (  c.getCount() > 0 ) {
                c.moveToNext();
                short companyId = c.getShort(0);
                return companyId;
            }
        } catch (Exception e) {
            CLog.e(TAG, "getCompanyId ", e);
        } finally {
            if ( c != null ) {
                c.close();
            }
        }
        return -1;
    }

    /**
     * Deletes only tag rows. Cached company ids in tag_companies are kept.
     */
    synchronized void clear() {
        int rc;
        try {
            rc = getDb().delete(TAG_TABLE_NAME, null, null);
            CLog.i(TAG, "Cleared "+rc+" from tag database");
        } catch (Exception e) {
            CLog.e(TAG, "Clear tag database", e);
        }
    }

    /**
     * Each call goes through getWritableDatabase, which keeps the open database after the first
     * call, so repeated calls are cheap.
     */
    public SQLiteDatabase getDb() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables are created together, so a fresh install needs no upgrade step.
        db.execSQL(CREATE_TAG_TABLE_QUERY);
        db.execSQL(CREATE_TAG_COMPANIES_TABLE_QUERY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Guards against DATABASE_VERSION changing without this method being updated; opening the
        // database then fails.
        if(newVersion != DATABASE_VERSION) {
            CLog.w(TAG, "someone updated the sqlite db version without updating OpenHelper");
            throw new SQLiteException("someone updated the sqlite db version without updating OpenHelper");
        }
        CLog.i(TAG, "Upgrading database");
        // Cases fall through on purpose. From 1 or 2 the companies table is created and both
        // column additions run. From 4 the blacklist and encrypted-key columns are added. From 5
        // only the encrypted-key columns are added.
        switch ( oldVersion ) {
            case 1:
            case 2:
                db.execSQL(CREATE_TAG_COMPANIES_TABLE_QUERY);
            case 4:
                db.execSQL("ALTER TABLE "+TAG_TABLE_NAME+" ADD COLUMN connect_blacklist_time INTEGER default null");
            case 5:
                db.execSQL("ALTER TABLE "+TAG_TABLE_NAME+" ADD COLUMN primary_session_key_encrypted TEXT default null");
                db.execSQL("ALTER TABLE "+TAG_TABLE_NAME+" ADD COLUMN secondary_session_key_encrypted TEXT default null");
                break;
            // Any other old version, including 3, drops both tables and recreates them, losing all
            // stored tags, keys and cached company ids.
            default: {
                CLog.i(TAG, "Upgrading database by dropping tables and recreating.");
                db.execSQL("DROP TABLE IF EXISTS " + TAG_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + TAG_COMPANIES_TABLE_NAME);
                onCreate(db); // Create tables again
            }
        }
    }

}
