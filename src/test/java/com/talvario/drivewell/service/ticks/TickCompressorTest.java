package com.talvario.drivewell.service.ticks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talvario.drivewell.app.TestDwApplication;
import com.talvario.drivewell.service.DriveDb;

import org.apache.tools.bzip2.CBZip2InputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TickCompressorTest {
    private Application app;
    private File fil;
    private File uploads;

    @Before
    public void setUp() throws Exception {
        TestDwApplication.reset();
        app = RuntimeEnvironment.getApplication();
        fil = app.getDir("fil", Context.MODE_PRIVATE);
        uploads = app.getDir("uploads", Context.MODE_PRIVATE);
    }

    private void write(File dir, String name, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private String bunzip(File file) throws Exception {
        InputStream in = new FileInputStream(file);
        assertEquals('B', in.read());
        assertEquals('Z', in.read());
        CBZip2InputStream bz = new CBZip2InputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = bz.read()) >= 0) {
            out.write(b);
        }
        bz.close();
        return out.toString("UTF-8");
    }

    @Test
    public void olderTickFilesGoIntoOneBatchAndTheNewestWaits() throws Exception {
        // by time 999 < 1000 < 1001, though "999" sorts last as text
        write(fil, "ticks_999", "first;");
        write(fil, "ticks_1000", "second;");
        write(fil, "ticks_1001", "current");
        write(fil, "junk", "not a tick file");
        DriveDb.get(app);
        ContentValues cv = new ContentValues();
        cv.put("dataset", "ticks_1000");
        cv.put("drive_id", "drive-1");
        cv.put("ts", 1L);
        DriveDb.get().getDb().insert("datasets", null, cv);

        TickBackendNotifier notifier = TickBackendNotifier.getInstance(app);
        assertTrue(new TickCompressor(notifier, fil, uploads, 1 << 20).compressPending());

        assertEquals(Arrays.asList("ticks_1001"), Arrays.asList(fil.list()));
        assertEquals(Arrays.asList("ticks_999.bz2"), Arrays.asList(uploads.list()));
        assertEquals("first;second;", bunzip(new File(uploads, "ticks_999.bz2")));
        // the dataset row now names the batch it went into
        Cursor c = DriveDb.get().getDb().query("datasets", new String[]{"dataset"}, "drive_id = ?",
                new String[]{"drive-1"}, null, null, null);
        assertTrue(c.moveToNext());
        assertEquals("ticks_999", c.getString(0));
        c.close();
    }

    @Test
    public void theFileOfTheDriveBeingRecordedIsNotTaken() throws Exception {
        write(fil, "ticks_2000", "only");
        DriveDb.get(app);
        ContentValues cv = new ContentValues();
        cv.put("dataset", "ticks_2000");
        cv.put("drive_id", "drive-2");
        cv.put("ts", 5L);
        DriveDb.get().getDb().insert("datasets", null, cv);

        assertFalse(new TickCompressor(TickBackendNotifier.getInstance(app), fil, uploads, 1 << 20).compressPending());
        assertTrue(new File(fil, "ticks_2000").exists());
        assertEquals(0, uploads.list().length);
    }

    /** A tick file kept out of every output (no folder to write to) stays for the next pass. */
    @Test
    public void aTickFileThatCouldNotBeCompressedIsKept() throws Exception {
        write(fil, "ticks_3000", "older;");
        write(fil, "ticks_3001", "current");
        DriveDb.get(app);
        File nowhere = new File(uploads, "missing");

        assertTrue(new TickCompressor(TickBackendNotifier.getInstance(app), fil, nowhere, 1 << 20).compressPending());

        assertTrue(new File(fil, "ticks_3000").exists());
        assertTrue(new File(fil, "ticks_3001").exists());
    }
}
