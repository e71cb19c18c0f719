package com.talvario.drivewell.service;

import com.talvario.drivewell.service.aws.UploaderException;

import java.io.File;

/**
 * One way of sending a tick file to the backend (TickUploader's proxy upload, or AWS).
 */
public interface FileUploadStrategy {
    /**
     * @param id   a number that tells this upload apart in the log
     * @param file the file to send
     * @return true when the server has the file, so the local copy may go
     */
    boolean uploadFile(int id, File file) throws UploaderException;
}
