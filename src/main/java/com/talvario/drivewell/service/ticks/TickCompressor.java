/*
 * Bzip2-compresses the tick files waiting in tickDir into outputDir and deletes the sources that
 * were compressed. compressPending lists and parses the directory, sorts the files, and waits for
 * filterEngine to stop naming the last file as its drive dataset. It then packs the files into
 * batches of about batchBytes, one .bz2 per batch, and passes filterEngine a map from each source
 * name to its batch name. If that bulk pass throws, or batchBytes is not positive,
 * compressFallback compresses each file on its own through compressFile, with retries.
 */
package com.talvario.drivewell.service.ticks;

import android.support.annotation.NonNull;

import com.talvario.drivewell.common.FileUtils;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.aws.TickFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.bzip2.CBZip2OutputStream;

class TickCompressor {
    private static final String TAG = "TickCompressor";
    private final File tickDir;
    private final File outputDir;
    /**
     * Uncompressed byte threshold that closes a batch; zero or less skips the bulk pass entirely.
     */
    private final long batchBytes;
    /**
     * Supplies the name of the current drive dataset and receives the file-to-dataset map after a
     * successful bulk pass.
     */
    private final TickBackendNotifier filterEngine;

    TickCompressor(TickBackendNotifier filterEngine, File tickDir, File outputDir,
            long batchBytes) {
        this.filterEngine = filterEngine;
        this.tickDir = tickDir;
        this.outputDir = outputDir;
        this.batchBytes = batchBytes;
    }

    /** Compresses the pending tick files; returns false if there is nothing to compress */
    boolean compressPending() {
        // Reused across retry passes and cleared before each rescan, so a pass never sees files
        // from an earlier listing.
        List<TickFile> files = new ArrayList<>();
        
        // retry up to 3 times while the newest file is still the current drive dataset
        for (int i=0; ; i++) {
            // listFiles returns null when tickDir is not a readable directory; that case ends the
            // call with false.
            File[] fileList = tickDir.listFiles();
            
            logStage("run: before compression");

            if (fileList == null) {
                CLog.w(TAG, "FIL dir is null");
                return false;
            }

            if (fileList.length == 0) {
                CLog.w(TAG, "FIL dir is empty");
                return false;
            }

            files.clear();
            for (File file : fileList) {
                // Files that TickFile cannot parse are deleted at once, so they are not checked
                // again on later runs.
                TickFile tf = TickFile.fromFile(file, TAG);
                if (tf == null) {
                    CLog.e(TAG, "Failed to include " + file.getName() + ", deleting");
                    file.delete();
                } else {
                    files.add(tf);
                }
            }

            if (files.size() == 0) {
                CLog.w(TAG, "FIL dir: no files left to compress");
                return false;
            }
            
            // Sorted with TickFile's natural ordering; the dataset check below only looks at the
            // element that ends up last.
            Collections.sort(files);
            
            // make sure the last file to compress isn't the current drive dataset
            TickFile lastFile = files.get(files.size()-1);
            String lastDataset = filterEngine.getLastDriveDataset();
            if (lastDataset==null || !lastFile.file.getName().equals(lastDataset)) {
                break;
            } else if (i==2) {
                CLog.w(TAG, "waitForFilterEngine, not ready " + FileUtils.getDirList(tickDir));
                return false;
            } else {
                try {
                    // An interrupt is only logged, and the loop still rescans.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    CLog.e(TAG, "run", e);
                }
            }
        }
        // The last sorted file is always left out, even when it was not the current dataset. With
        // a single candidate the list becomes empty, nothing is written, and the method still
        // returns true.
        files.remove(files.size()-1);

        /* Bzip2 compress the files to output, in batches of batchBytes.
         */
        Map<String,String> filenameToDataset;
        String dataset;
        boolean success = false;

        // With a non-positive threshold success stays false, so every file goes through the
        // fallback path.
        if (batchBytes > 0) {
            FileOutputStream fos = null;
            BufferedInputStream bis = null;
            BufferedOutputStream cos = null;
            try {
                filenameToDataset = new HashMap<>();

                long bytes=0;
                dataset = null;
                byte buff[] = null;
                for (TickFile tf : files) {
                    if (cos==null) {
                        // Each batch takes the name of its first file, both for its .bz2 output
                        // and as the dataset value for every file added to it.
                        dataset = tf.file.getName();
                        File outputFile = new File(outputDir, tf.file.getName() + ".bz2");
                        fos = new FileOutputStream(outputFile);
                        // The two magic bytes go to the raw file stream before the compressor
                        // wraps it, so they come first in the output.
                        fos.write("BZ".getBytes());
                        cos = new BufferedOutputStream(new CBZip2OutputStream(fos), 3);
                        if (buff == null) {
                            // The 64 KiB copy buffer is allocated once and shared by every batch
                            // in this pass.
                            buff = new byte[65536];
                        }
                    }
                    // copy the file through the buffer
                    bis = new BufferedInputStream(new FileInputStream(tf.file));
                    int nyte;
                    // Copies until read returns -1; the byte count feeds the batch threshold.
                    while ((nyte = bis.read(buff)) > 0) {
                        cos.write(buff, 0, nyte);
                        bytes += nyte;
                    }
                    bis.close();

                    // Records the file's batch only after it has been copied in full.
                    filenameToDataset.put(tf.file.getName(), dataset);
                    // The threshold is checked after whole files, so a batch can go past it. With
                    // batchBytes=1000 and files A, B, C of 600, 500 and 300 bytes, A and B form
                    // A.bz2 (1100 bytes), then C starts C.bz2.
                    if (bytes >= batchBytes) {
                        cos.close(); // end of dataset
                        cos = null;
                        bytes = 0;
                    }
                }
                // Closes the final batch, which may be under the threshold.
                if (cos != null) {
                    cos.close();
                    cos = null;
                }
                // Sources are deleted only after every batch has closed, so an exception earlier
                // leaves all of them on disk.
                for (TickFile f : files) {
                    f.file.delete();
                }
                filterEngine.updateDatasets(filenameToDataset);
                success = true;
            } catch (Exception e) {
                CLog.e(TAG, "bulk", e);
                closeQuietly(bis);
                closeQuietly(cos);
                closeQuietly(fos);
            }
        }

        if (!success) {
            compressFallback(files);
        }

        logStage("run: after compression");
        
        // Reached whenever candidates existed, whatever the outcome of the fallback.
        return true;
    }

    /** bulk compression failed, do it one file at a time */
    private void compressFallback(List<TickFile> files) {
        CLog.i(TAG, "fallback: start");
        for (TickFile tf : files) try {
                boolean compressed = false;
                // Up to three attempts, with a one-second sleep after each failure, the last one
                // included.
                for (int i=0; i<3; i++) {
                    if (compressFile(tf.file)) {
                        compressed = true;
                        CLog.i(TAG, "compressAndMoveOneFile OK file=" + tf.file.getName());
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        CLog.e(TAG, "fallback", e);
                    }
                }
                // A file that fails all attempts stays in tickDir and is picked up by a later run.
                if (compressed) {
                    tf.file.delete();
                }
            } catch (Exception e) {
                CLog.e(TAG, "fallback", e);
            }
    }
    
    /**
     * Writes src to outputDir as its name plus .bz2 and returns true on success. It returns false
     * on file or I/O errors, after logging them.
     */
    private boolean compressFile(File src) {
        FileOutputStream fos = null;
        BufferedInputStream bis = null;
        try {
            // An empty source counts as success without writing output, so the caller deletes it.
            if (src.length() == 0) {
                // skip bzip compression if the file was empty.
                return true;
            }

            File dest = new File(outputDir, src.getName() + ".bz2");

            fos = new FileOutputStream(dest);
            
            fos.write("BZ".getBytes());

            bis = new BufferedInputStream(new FileInputStream(src));
            BufferedOutputStream cos = new BufferedOutputStream(new CBZip2OutputStream(fos), 3);

            int nyte;
            byte buff[] = new byte[65536];
            while ((nyte = bis.read(buff)) > 0) {
                cos.write(buff, 0, nyte);
            }
            bis.close();
            // Closing cos ends the bzip2 stream; fos is closed again in finally, which also covers
            // failures before cos existed.
            cos.close();
            
            return true;
        } catch (FileNotFoundException e) {
            CLog.e(TAG, "FileNotFoundException reading file " + src.getName(), e);
        } catch (IOException e) {
            CLog.e(TAG, "IOException compressing file " + src.getName(), e);
        } finally {
            closeQuietly(bis);
            closeQuietly(fos);
        }
        return false;
    }


    /**
     * Accepts null, and logs rather than throws a close failure, so cleanup in catch and finally
     * blocks cannot hide the first error.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            CLog.e(TAG, "close", e);
        }
    }

    private void logStage(@NonNull String msg) {
    }
}
