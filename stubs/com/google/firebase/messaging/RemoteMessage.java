package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's message: the data and collapse key it was made with.
 */
public class RemoteMessage {

    private final Map<String, String> mData;
    private final String mCollapseKey;

    public RemoteMessage(Map<String, String> data, String collapseKey) {
        mData = data;
        mCollapseKey = collapseKey;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public String getCollapseKey() {
        return mCollapseKey;
    }
}
