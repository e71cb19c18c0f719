package com.talvario.drivewell.common;

/**
 * Whether the link to a vehicle tag must, may or must not be encrypted.
 */
public enum TagEncryptionMode {
    ALWAYS,
    OPTIONAL,
    NEVER
}
