package com.talvario.drivewell.common;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;

    private void compress(String name, CompressionType type, String suffix) throws Exception {
        dir = tmp.getRoot();
        File plain = new File(tmp.newFolder(), name);
        try (FileWriter w = new FileWriter(plain)) {
            w.write("{\"ticks\":\n[1,2,3]}");
        }
        FileUtils.compressFile("t", plain, new File(dir, name + suffix), type);
    }

    @Test
    public void gzipFileIsFoundAndReadBackWithoutLineBreaks() throws Exception {
        compress("ds1", CompressionType.GZIP, ".gz");
        assertEquals("{\"ticks\":[1,2,3]}", FileUtils.readFileToString("t", dir, "ds1", CompressionType.UNKNOWN));
    }

    @Test
    public void bzip2FileWithHeaderIsFoundAndReadBack() throws Exception {
        compress("ds2", CompressionType.BZIP2, ".bz2");
        assertEquals("{\"ticks\":[1,2,3]}", FileUtils.readFileToString("t", dir, "ds2", CompressionType.UNKNOWN));
        assertNull(FileUtils.readFileToString("t", dir, "missing", CompressionType.UNKNOWN));
    }
}
