package com.talvario.drivewell.service.types;

import java.util.List;

/**
 * Outcome of one tick upload pass: the timestamps of the files uploaded, whether any file was
 * waiting, and the bytes sent.
 */
public class UploadResult {
    public final List<String> timestamps;
    public final boolean hadFiles;
    public final Long totalBytes;

    public UploadResult(List<String> timestamps, boolean hadFiles, Long totalBytes) {
        this.timestamps = timestamps;
        this.hadFiles = hadFiles;
        this.totalBytes = totalBytes;
    }
}
