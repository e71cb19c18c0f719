package com.talvario.drivewell.types.groups;

import java.lang.reflect.Type;

/**
 * A groups-server object: its Gson type, the type of a page of them, and its JSON.
 */
public interface SerializableToJSON {
    Type getSerializableType();

    Type getResultSegmentType();

    String toJSONString();
}
