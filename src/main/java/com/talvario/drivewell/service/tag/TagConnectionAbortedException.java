package com.talvario.drivewell.service.tag;

/**
 * Thrown inside a tag connection once it has been closed, to leave the start sequence.
 */
public class TagConnectionAbortedException extends Exception {
    public TagConnectionAbortedException(String message) {
        super(message);
    }
}
