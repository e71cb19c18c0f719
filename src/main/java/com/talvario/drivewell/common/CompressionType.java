package com.talvario.drivewell.common;

/**
 * How a file is compressed; UNKNOWN asks FileUtils to tell from the file's first bytes.
 */
public enum CompressionType {
    UNKNOWN,
    NONE,
    GZIP,
    BZIP2
}
