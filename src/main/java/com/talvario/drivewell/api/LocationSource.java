package com.talvario.drivewell.api;

/**
 * Where a location fix came from.
 */
public enum LocationSource {
    GPS,
    NETLOC
}
