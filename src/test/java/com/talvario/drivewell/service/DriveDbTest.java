package com.talvario.drivewell.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.TripState;
import com.talvario.drivewell.api.TripSummary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DriveDbTest {
    private DriveDb db;

    @Before
    public void setUp() throws Exception {
        new ServiceHost();
        db = DriveDb.get(org.robolectric.RuntimeEnvironment.getApplication());
    }

    private void insert(String id, long start, long lastUpdate, Long end) {
        ContentValues v = new ContentValues();
        v.put("drive_id", id);
        v.put("start_ts", start);
        v.put("last_update_ts", lastUpdate);
        v.put("end_ts", end);
        v.put("is_manual_start", DriveStartStopMethod.getDriveStartStopMethodCode(DriveStartStopMethod.AUTOMATIC));
        db.getDb().insert("pending_drives", null, v);
    }

    private long endOf(String id) {
        Cursor c = db.getDb().rawQuery("SELECT end_ts FROM pending_drives WHERE drive_id = ?", new String[]{id});
        c.moveToFirst();
        long end = c.isNull(0) ? -1 : c.getLong(0);
        c.close();
        return end;
    }

    @Test
    public void interruptedDrivesAreFoundAndClosed() {
        long now = Clock.now();
        insert("old", now - 3600000, now - 3000000, null);
        insert("new", now - 60000, now - 1000, null);
        insert("done", now - 7200000, now - 7100000, now - 7100000);

        DriveRecord interrupted = db.getInterruptedDrive();
        assertEquals("new", interrupted.driveId);
        assertEquals(DriveStartStopMethod.AUTOMATIC, interrupted.startStopMethod);
        assertTrue(interrupted.hidden);
        assertTrue(interrupted.isRestartable());

        db.cleanPendingTable(interrupted);
        assertEquals(now - 3000000, endOf("old"));
        assertEquals(-1, endOf("new"));
        db.cleanPendingTable(null);
        assertEquals(now - 1000, endOf("new"));
        assertNull(db.getInterruptedDrive());
    }

    @Test
    public void restartWindowFollowsTheLastUpdate() {
        long now = Clock.now();
        assertTrue(new DriveRecord("a", DriveStartStopMethod.TAG, "mac", 3, 1, now - 9 * 60000, true, 2).isRestartable());
        assertFalse(new DriveRecord("b", DriveStartStopMethod.TAG, "mac", 3, 1, now - 11 * 60000, true, 2).isRestartable());
    }

    @Test
    public void pendingSummariesTellTheTripState() {
        long now = Clock.now();
        insert("recording", now - 1000, now, null);
        insert("upload", now - 9000, now - 8000, now - 8000);
        insert("results", now - 19000, now - 18000, now - 18000);
        ContentValues dataset = new ContentValues();
        dataset.put("dataset", "ticks-1");
        dataset.put("drive_id", "upload");
        db.getDb().insert("datasets", null, dataset);

        List<TripSummary> list = db.getPendingDriveSummaries();
        assertEquals(3, list.size());
        assertEquals(TripState.RECORDING, list.get(0).tripState);
        assertNull(list.get(0).end);
        assertEquals(TripState.WAITING_FOR_UPLOAD, list.get(1).tripState);
        assertEquals(TripState.WAITING_FOR_RESULTS, list.get(2).tripState);

        db.delete("results");
        db.updateTagConnectionCount("mac", 3, 2);
        assertEquals(2, db.getPendingDriveSummaries().size());
    }
}
