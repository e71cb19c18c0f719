package com.talvario.drivewell.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CLogTest {
    @Before
    public void setUp() {
        CLog.init(RuntimeEnvironment.getApplication());
        CLog.rotate(true);
        for (File f : CLog.getRotatedLogs()) {
            assertTrue(f.delete());
        }
    }

    @Test
    public void rotateWithoutForceKeepsASmallFileAndWithForceHandsItToUpload() throws Exception {
        CLog.i("T", "hello upload");
        CLog.rotate(false);
        assertEquals(0, CLog.getRotatedLogs().length);

        CLog.rotate(true);
        File[] rotated = CLog.getRotatedLogs();
        assertEquals(1, rotated.length);
        String text = new String(Files.readAllBytes(rotated[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("I/T: hello upload"));
    }

    @Test
    public void rotationKeepsOnlyTheNewestFiles() {
        for (int i = 0; i < CLog.MAX_ROTATED_FILES + 2; i++) {
            CLog.w("T", "line " + i);
            CLog.rotate(true);
        }
        File[] rotated = CLog.getRotatedLogs();
        assertEquals(CLog.MAX_ROTATED_FILES, rotated.length);
    }

    @Test
    public void aFullFileRotatesByItself() {
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 1024; i++) {
            big.append('x');
        }
        for (long n = 0; n <= CLog.MAX_FILE_BYTES / 1024; n++) {
            CLog.d("T", big.toString());
        }
        assertEquals(1, CLog.getRotatedLogs().length);
    }
}
