package com.talvario.drivewell.service.tag;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.talvario.drivewell.app.TestDwApplication;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.types.TagSessionKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TagDbTest {
    private static final String MAC = "00:11:22:33:44:55";
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestDwApplication.reset();
        app = RuntimeEnvironment.getApplication();
        Sp.get(app);
    }

    private static TagSessionKey key(int fill) {
        byte[] k = new byte[16];
        java.util.Arrays.fill(k, (byte) fill);
        return new TagSessionKey(Base64.encodeToString(k, Base64.NO_WRAP), "hash" + fill);
    }

    /** A version 4 database gains the blacklist and encrypted-key columns and keeps its tags. */
    @Test
    public void upgradeFromVersion4KeepsTagsAndAddsLaterColumns() {
        SQLiteDatabase v4 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("tags.talvario.db"), null);
        v4.execSQL("CREATE TABLE tags(mac TEXT not null primary key, is_connected INTEGER default 0, "
                + "hardware_version_major INTEGER default 0, hardware_version_minor INTEGER default 0, "
                + "firmware_version_major INTEGER default 0, firmware_version_minor INTEGER default 0, "
                + "battery INTEGER default -1, last_connection_ts INTEGER not null, trip_count INTEGER default 0, "
                + "phone_connection_count INTEGER default 0, firmware_version_beta INTEGER default 0, "
                + "firmware_version_app_id INTEGER default 15677, lat REAL default 0, lon REAL default 0, "
                + "epoch INTEGER default 0, tag_connection_count INTEGER default 0, "
                + "is_pending_register INTEGER default 0, register_request TEXT, register_response TEXT, "
                + "primary_session_key TEXT default null, secondary_session_key TEXT default null, "
                + "primary_session_key_hash TEXT default null, secondary_session_key_hash TEXT default null)");
        v4.execSQL("CREATE TABLE tag_companies(mac TEXT not null primary key, "
                + "company_id INTEGER not null default 0, update_ts INTEGER not null)");
        v4.execSQL("INSERT INTO tags(mac, last_connection_ts, trip_count) VALUES (?, ?, 3)",
                new Object[]{MAC, Clock.now()});
        v4.setVersion(4);
        v4.close();

        TagDb db = TagDb.get(app);

        assertEquals(3, db.getTagSummary(MAC).tripCount);
        db.saveTagSessionKeys(MAC, key(1), key(2));
        List<TagSessionKey> keys = db.getTagSessionKeys(MAC);
        assertEquals(2, keys.size());
        assertEquals(key(1).key_b64, keys.get(0).key_b64);
        assertEquals("hash2", keys.get(1).hash_b64);
        TagBlacklist.get(app).add(MAC, 60);
        assertTrue(TagBlacklist.get(app).isBlacklisted(MAC));
    }

    /** A blacklisted tag is kept out for its seconds only, and other tags are not. */
    @Test
    public void blacklistExpires() {
        TagBlacklist blacklist = TagBlacklist.get(app);
        blacklist.add(MAC, 60);
        assertTrue(blacklist.isBlacklisted(MAC));
        assertFalse(blacklist.isBlacklisted("00:11:22:33:44:66"));

        TagDb.get(app).setTagConnectionBlacklistTime(MAC, Clock.now() - 1);
        assertFalse(blacklist.isBlacklisted(MAC));
    }
}
