package com.talvario.drivewell.types.groups;

/**
 * A groups-server object that has an id and a URL of its own.
 */
public interface Selectable extends SerializableToJSON {
    String getSelfUrl();

    int getId();
}
