/*
 * Static helpers for files. They list a directory with file ages, find the age of the oldest file,
 * delete or count directory entries, read a text file that may be stored plain or gzip or bzip2
 * compressed, compress a file into either format, and load a JSON asset. readFileToString looks
 * for name, name.gz or name.bz2. Its bzip2 branch matches compressFile's layout: two bytes "BZ"
 * followed by a CBZip2 stream, with the reader skipping those two bytes before decoding. Failures
 * in compressFile and loadJSONFromAsset are logged or printed rather than thrown.
 */
package com.talvario.drivewell.common;

import android.content.Context;

import com.talvario.drivewell.service.CLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.tools.bzip2.CBZip2InputStream;
import org.apache.tools.bzip2.CBZip2OutputStream;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {
    public static void dumpDirList(String tag, File dir, String name) {
        CLog.i(tag, name+": "+getDirList(dir));
    }

    /**
     * Ages are the milliseconds between now and each file's last-modified time; a directory with
     * no entries yields "empty".
     */
    public static String getDirList(File dir) {
        long ts = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        File[] list = dir.listFiles();
        for (File f : list) {
            long age = ts - f.lastModified();
            sb.append("["+f.getName()+",age="+age+" ]");
        }
        if (list.length > 0) {
            return sb.toString();
        } else {
            return "empty";
        }
    }

    /**
     * Returns the largest age in milliseconds, or 0 for an empty directory; a file stamped in the
     * future has a negative age and is never chosen.
     */
    public static long getAgeOfOldestFile(File dir) {
        long ts = System.currentTimeMillis();
        File[] list = dir.listFiles();
        long oldest = 0;
        for (File f : list) {
            long age = ts - f.lastModified();
            if (age > oldest) {
                oldest = age;
            }
        }
        return oldest;
    }

    public static void cleanDir(String tag, File dir) {
        File[] list = dir.listFiles();
        // Deletes only the direct entries and ignores each delete result, so an entry that fails
        // to delete, such as a non-empty subdirectory, stays.
        for (File f : list) {
            f.delete();
        }
    }

    public static int getFileCount(String tag, File dir) {
        // Any exception, such as listFiles returning null for a path that is not a directory, is
        // logged as a warning and reported as 0 files.
        try {
            return dir.listFiles().length;
        } catch (Exception e) {
            String msg = e.getMessage();
            CLog.w(tag, "getFileCount ex=" + msg);
            return 0;
        }
    }

    public static String readFileToString(String tag, File dir, String name, CompressionType compression)
            throws IOException
    {
        // Locks on the given File object, so only callers passing the same instance are
        // serialized.
        synchronized (dir) {
            InputStream is = null;
            StringBuffer buffer = new StringBuffer();
            File f = null;

            // UNKNOWN probes name, then name.gz, then name.bz2, and takes the compression from the
            // first that exists; if none exists it returns null instead of throwing.
            if (compression == CompressionType.UNKNOWN) {
                f = new File(dir, name);
                if (f.exists()) {
                    compression = CompressionType.NONE;
                } else {
                    f = new File(dir, name + ".gz");
                    if (f.exists()) {
                        compression = CompressionType.GZIP;
                    } else {
                        f = new File(dir, name + ".bz2");
                        if (f.exists()) {
                            compression = CompressionType.BZIP2;
                        } else {
                            CLog.w(tag, "File does not exist name=" + name);
                            return null;
                        }
                    }
                }
            } else if (compression == CompressionType.GZIP) {
                f = new File(dir, name + ".gz");
            } else if (compression == CompressionType.BZIP2) {
                f = new File(dir, name + ".bz2");
            } else if (compression == CompressionType.NONE) {
                f = new File(dir, name);
            }

            is = new FileInputStream(f);
            try {

            if (compression == CompressionType.GZIP) {
                is = new GZIPInputStream(is);
            }
            if (compression == CompressionType.BZIP2) {
                // skip the "BZ" header, which CBZip2InputStream does not expect
                is.read();
                is.read();
                is = new CBZip2InputStream(is);
            }
            // Lines are appended with no separator, so line breaks are lost: a file with lines "a"
            // and "b" reads back as "ab".
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String currentLine = br.readLine();

            while (currentLine != null) {
                buffer.append(currentLine);
                currentLine = br.readLine();
            }
            br.close();

            return buffer.toString();
            } finally {
                // By now is points to the outermost decoder when one was wrapped, so closing it
                // also closes the file stream.
                is.close();
            }
        }
    }

    /**
     * Copies normalFile into compressedFile in 64 KiB chunks, deleting any existing target first.
     * GZIP selects a gzip stream; every other type writes "BZ" and then a CBZip2 stream with block
     * size 3. Nothing is thrown: failures are logged as warnings.
     */
    public static void compressFile(String tag, File normalFile, File compressedFile, CompressionType compressionType) {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        byte buf[] = new byte[65536];
        int read;
        try {
            if (compressedFile.exists()) {
                CLog.w(tag, "compress file found existing file name=" + compressedFile);
                compressedFile.delete();
            }
            bis = new BufferedInputStream(new FileInputStream(normalFile));
            if (compressionType == CompressionType.GZIP) {
                bos = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(compressedFile)));
            } else {
                fos = new FileOutputStream(compressedFile);
                fos.write("BZ".getBytes());
                bos = new BufferedOutputStream(new CBZip2OutputStream(fos, 3));

            }
            while ((read = bis.read(buf)) > 0) {
                bos.write(buf, 0, read);
            }
            // On success the streams are closed and nulled, so the finally block skips them; after
            // a failure, closeQuietly closes whatever is still set.
            bis.close();
            bis = null;
            bos.close();
            bos = null;
        } catch (FileNotFoundException e) {
            CLog.w(tag, "FileNotFoundException reading file " + normalFile);
        } catch (IOException e) {
            CLog.w(tag, "IOException compressing file " + normalFile.getName() + " ex=" + e.toString());
        } catch (Exception e) {
            CLog.w(tag, "Exception compressing file " + normalFile.getName() + " ex=" + e.toString());
        } finally {
            closeQuietly(bis);
            closeQuietly(bos);
            closeQuietly(fos);
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // nothing more to do
        }
    }

    /**
     * Reads the whole asset into a buffer sized by available() and decodes it as UTF-8, then
     * parses it. An I/O error prints the trace and returns null, and so does a parse error.
     */
    public static JSONObject loadJSONFromAsset(Context context, String assetName) {
        String json = null;
        try {

            InputStream is = context.getAssets().open(assetName);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
